// Stands in for play-services-maps' CameraUpdateFactory and CameraUpdate.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.LatLng

/** A camera move to [target]; a null [zoom] keeps the current zoom. */
class CameraUpdate internal constructor(val target: LatLng?, val zoom: Float?)

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLng(latLng: LatLng) = CameraUpdate(latLng, null)

    @JvmStatic
    fun newLatLngZoom(latLng: LatLng?, zoom: Float) = CameraUpdate(latLng, zoom)
}
