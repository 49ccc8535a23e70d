// Stands in for play-services-maps' GoogleMap: keeps the shapes, markers, camera and long-click listener it is given.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polygon
import com.google.android.gms.maps.model.PolygonOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions

class GoogleMap internal constructor() {
    val polygons = ArrayList<Polygon>()
    val polylines = ArrayList<Polyline>()
    val markers = ArrayList<Marker>()
    val uiSettings = UiSettings()
    var cameraTarget: LatLng? = null
        private set
    var cameraZoom = 2f
        private set
    private var minZoom = 2f
    var longClickListener: OnMapLongClickListener? = null
        private set

    fun interface OnMapLongClickListener {
        fun onMapLongClick(point: LatLng)
    }

    fun setMinZoomPreference(zoom: Float) {
        minZoom = zoom
        cameraZoom = maxOf(cameraZoom, zoom)
    }

    fun moveCamera(update: CameraUpdate) {
        cameraTarget = update.target
        cameraZoom = maxOf(update.zoom ?: cameraZoom, minZoom)
    }

    /**
     * Moves at once with no animation, where the library animates over time.
     */
    fun animateCamera(update: CameraUpdate) = moveCamera(update)

    fun addPolygon(options: PolygonOptions) = Polygon(options.points).also { polygons += it }

    fun addPolyline(options: PolylineOptions) = Polyline(options.points).also { polylines += it }

    fun addMarker(options: MarkerOptions) = Marker(options.position, options.title, options.icon).also { markers += it }

    fun setOnMapLongClickListener(listener: OnMapLongClickListener?) {
        longClickListener = listener
    }

    /** Removes every polygon, polyline and marker. */
    fun clear() {
        polygons.clear()
        polylines.clear()
        markers.clear()
    }
}
