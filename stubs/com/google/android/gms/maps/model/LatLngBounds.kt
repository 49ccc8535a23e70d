// Stands in for play-services-maps' LatLngBounds: the box around the included points.
package com.google.android.gms.maps.model

class LatLngBounds(@JvmField val southwest: LatLng, @JvmField val northeast: LatLng) {
    val center: LatLng
        get() = LatLng((southwest.latitude + northeast.latitude) / 2, (southwest.longitude + northeast.longitude) / 2)

    class Builder {
        private var south = Double.POSITIVE_INFINITY
        private var west = Double.POSITIVE_INFINITY
        private var north = Double.NEGATIVE_INFINITY
        private var east = Double.NEGATIVE_INFINITY

        fun include(point: LatLng) = apply {
            south = minOf(south, point.latitude)
            north = maxOf(north, point.latitude)
            west = minOf(west, point.longitude)
            east = maxOf(east, point.longitude)
        }

        // With no point included this gives infinite corners, where the library throws
        // IllegalStateException; longitudes are not wrapped at 180°.
        fun build() = LatLngBounds(LatLng(south, west), LatLng(north, east))
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
