// Stands in for play-services-location's Geofence and Geofence.Builder: a circle with the transitions to report.
package com.google.android.gms.location

class Geofence private constructor(
    val requestId: String,
    val latitude: Double,
    val longitude: Double,
    val radius: Float,
    val expirationDuration: Long,
    val transitionTypes: Int
) {
    class Builder {
        private var requestId = ""
        private var latitude = 0.0
        private var longitude = 0.0
        private var radius = 0f
        private var expirationDuration = NEVER_EXPIRE
        private var transitionTypes = 0

        fun setRequestId(requestId: String) = apply { this.requestId = requestId }

        fun setCircularRegion(latitude: Double, longitude: Double, radius: Float) = apply {
            this.latitude = latitude
            this.longitude = longitude
            this.radius = radius
        }

        fun setExpirationDuration(millis: Long) = apply { expirationDuration = millis }

        /** Alerts go out as soon as a location arrives, which meets any responsiveness. */
        fun setNotificationResponsiveness(millis: Int) = this

        fun setTransitionTypes(types: Int) = apply { transitionTypes = types }

        /**
         * Checks nothing, unlike the library's builder, which throws IllegalArgumentException when
         * the request id, region, transition types or expiration is not set.
         */
        fun build() = Geofence(requestId, latitude, longitude, radius, expirationDuration, transitionTypes)
    }

    companion object {
        const val GEOFENCE_TRANSITION_ENTER = 1
        const val GEOFENCE_TRANSITION_EXIT = 2
        const val NEVER_EXPIRE = -1L
    }
}
