package com.raltalin.weecare.utility

/*************************
 * Standard base-32 geohash of a point
 ************************/
class GeoHash private constructor(private val hash: String) {

    override fun toString(): String {
        return hash
    }

    companion object {
        private const val BASE_32 = "0123456789bcdefghjkmnpqrstuvwxyz"

        /**
         * Length of every hash the app makes, for the hash stored with an organisation and the
         * hash searched from the device's position alike. 5 characters is a cell of about
         * 4.9 km x 4.9 km.
         */
        private const val PRECISION = 5

        /**
         * Halves the longitude and latitude ranges in turn, longitude first; each half taken is
         * one bit, and every 5 bits are one base-32 character.
         */
        fun fromCoordinates(latitude: Double, longitude: Double): GeoHash {
            val lat = doubleArrayOf(-90.0, 90.0)
            val lon = doubleArrayOf(-180.0, 180.0)
            val hash = StringBuilder()
            var isLongitude = true
            var bits = 0
            var char = 0
            while (hash.length < PRECISION) {
                val range = if (isLongitude) lon else lat
                val value = if (isLongitude) longitude else latitude
                val mid = (range[0] + range[1]) / 2
                char = char shl 1
                if (value >= mid) {
                    char = char or 1
                    range[0] = mid
                } else {
                    range[1] = mid
                }
                isLongitude = !isLongitude
                if (++bits == 5) {
                    hash.append(BASE_32[char])
                    bits = 0
                    char = 0
                }
            }
            return GeoHash(hash.toString())
        }
    }
}
