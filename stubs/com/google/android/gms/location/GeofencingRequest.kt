// Stands in for play-services-location's GeofencingRequest and its Builder.
package com.google.android.gms.location

class GeofencingRequest private constructor(val geofences: List<Geofence>, val initialTrigger: Int) {
    class Builder {
        private val geofences = ArrayList<Geofence>()
        private var initialTrigger = INITIAL_TRIGGER_ENTER

        fun setInitialTrigger(trigger: Int) = apply { initialTrigger = trigger }

        fun addGeofences(geofences: List<Geofence>) = apply { this.geofences += geofences }

        /**
         * Builds even with no fences, whereas the library's builder throws
         * IllegalArgumentException.
         */
        fun build() = GeofencingRequest(ArrayList(geofences), initialTrigger)
    }

    companion object {
        const val INITIAL_TRIGGER_ENTER = 1
    }
}
