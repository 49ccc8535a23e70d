// Stands in for play-services-maps' BitmapDescriptor and BitmapDescriptorFactory: keeps the resource id, decodes nothing.
package com.google.android.gms.maps.model

class BitmapDescriptor internal constructor(val resourceId: Int)

object BitmapDescriptorFactory {
    @JvmStatic
    fun fromResource(resourceId: Int) = BitmapDescriptor(resourceId)
}
