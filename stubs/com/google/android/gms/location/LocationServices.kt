// Stands in for play-services-location's LocationServices: one geofencing client per application.
package com.google.android.gms.location

import android.content.Context

object LocationServices {
    internal var client: GeofencingClient? = null

    @JvmStatic
    @Synchronized
    fun getGeofencingClient(context: Context): GeofencingClient {
        val app = context.applicationContext
        return client?.takeIf { it.context === app } ?: GeofencingClient(app).also { client = it }
    }
}
