// Stands in for play-services-maps' MapView: a plain view holding one GoogleMap; nothing is rendered.
package com.google.android.gms.maps

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.FrameLayout
import com.google.android.gms.maps.model.LatLng

class MapView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val map = GoogleMap()

    /** The lifecycle step its owner forwarded last: "created", "resumed", "paused" or "destroyed" ("new" before any). */
    var state = "new"
        private set

    /** Takes back the camera that [onSaveInstanceState] wrote. */
    fun onCreate(savedInstanceState: Bundle?) {
        state = "created"
        savedInstanceState?.getDoubleArray(CAMERA)?.let { map.moveCamera(CameraUpdate(LatLng(it[0], it[1]), it[2].toFloat())) }
    }

    fun onResume() { state = "resumed" }

    fun onPause() { state = "paused" }

    fun onDestroy() { state = "destroyed" }

    /** Writes the camera (target and zoom) into [outState], as the real view keeps its camera. */
    fun onSaveInstanceState(outState: Bundle) {
        map.cameraTarget?.let { outState.putDoubleArray(CAMERA, doubleArrayOf(it.latitude, it.longitude, map.cameraZoom.toDouble())) }
    }

    /** Hands the map to [callback] on the main thread, as the real view does once the map is loaded. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { callback.onMapReady(map) }
    }

    private companion object { const val CAMERA = "camera" }
}
