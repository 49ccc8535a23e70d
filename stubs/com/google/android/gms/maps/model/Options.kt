// Stands in for play-services-maps' PolygonOptions, PolylineOptions, MarkerOptions and Marker.
package com.google.android.gms.maps.model

class PolygonOptions {
    val points = ArrayList<LatLng>()
    /**
     * The defaults here are 0; the library's stroke is opaque black and 10 pixels wide.
     */
    var strokeColor = 0
        private set
    var strokeWidth = 0f
        private set
    var strokePattern: List<PatternItem>? = null
        private set
    var fillColor = 0
        private set

    fun add(vararg points: LatLng) = apply { this.points += points }
    fun strokeColor(color: Int) = apply { strokeColor = color }
    fun strokeWidth(width: Float) = apply { strokeWidth = width }
    fun strokePattern(pattern: List<PatternItem>?) = apply { strokePattern = pattern }
    fun fillColor(color: Int) = apply { fillColor = color }
}

class PolylineOptions {
    val points = ArrayList<LatLng>()
    /**
     * The library's line likewise defaults to black and 10 pixels wide.
     */
    var color = 0
        private set
    var width = 0f
        private set
    var pattern: List<PatternItem>? = null
        private set

    fun add(vararg points: LatLng) = apply { this.points += points }
    fun color(color: Int) = apply { this.color = color }
    fun width(width: Float) = apply { this.width = width }
    fun pattern(pattern: List<PatternItem>?) = apply { this.pattern = pattern }
}

class MarkerOptions {
    var position: LatLng? = null
        private set
    var title: String? = null
        private set
    var icon: BitmapDescriptor? = null
        private set
    var anchorU = 0.5f
        private set
    var anchorV = 1f
        private set

    fun position(position: LatLng) = apply { this.position = position }
    fun title(title: String?) = apply { this.title = title }
    fun icon(icon: BitmapDescriptor?) = apply { this.icon = icon }
    fun anchor(u: Float, v: Float) = apply { anchorU = u; anchorV = v }
}

class Marker(val position: LatLng?, val title: String?, val icon: BitmapDescriptor?)
