// Stands in for play-services-location's GeofencingEvent: reads back what GeofencingClient put in the intent.
package com.google.android.gms.location

import android.content.Intent

class GeofencingEvent private constructor(val errorCode: Int, val geofenceTransition: Int, val triggeringGeofences: List<Geofence>) {
    fun hasError() = errorCode != -1

    companion object {
        internal const val EXTRA_ERROR = "gms.geofencing.error"
        internal const val EXTRA_TRANSITION = "gms.geofencing.transition"
        internal const val EXTRA_IDS = "gms.geofencing.request_ids"

        @JvmStatic
        fun fromIntent(intent: Intent): GeofencingEvent {
            val known = LocationServices.client?.fences.orEmpty()
            // An intent without ids gives an empty list here, where play-services-location gives
            // null for an intent that is not a transition alert.
            val fences = intent.getStringArrayListExtra(EXTRA_IDS).orEmpty().map { id ->
                known.lastOrNull { it.requestId == id } ?: Geofence.Builder().setRequestId(id).build()
            }
            return GeofencingEvent(intent.getIntExtra(EXTRA_ERROR, -1), intent.getIntExtra(EXTRA_TRANSITION, -1), fences)
        }
    }
}
