// Stands in for play-services-maps' LatLng; Serializable here, since the app serialises Organisation.
package com.google.android.gms.maps.model

import java.io.Serializable

data class LatLng(@JvmField val latitude: Double, @JvmField val longitude: Double) : Serializable
