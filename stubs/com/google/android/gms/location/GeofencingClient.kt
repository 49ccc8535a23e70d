// Stands in for play-services-location's GeofencingClient: keeps the fences, follows the platform LocationManager (GPS)
// and sends each fence's PendingIntent when the device enters or leaves its circle.
package com.google.android.gms.location

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class GeofencingClient internal constructor(internal val context: Context) {
    private class Entry(val fence: Geofence, val intent: PendingIntent, val initialEnter: Boolean) {
        val expiresAt = if (fence.expirationDuration < 0) Long.MAX_VALUE else SystemClock.elapsedRealtime() + fence.expirationDuration
        var inside: Boolean? = null
    }

    private val entries = ArrayList<Entry>()
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val listener = LocationListener { onLocation(it) }
    private var listening = false

    internal val fences: List<Geofence> get() = entries.map { it.fence }

    /** Fences with a request id already known replace the old ones. */
    fun addGeofences(request: GeofencingRequest, pendingIntent: PendingIntent): Task<Void> {
        val ids = request.geofences.map { it.requestId }
        entries.removeAll { it.fence.requestId in ids }
        val initialEnter = request.initialTrigger and GeofencingRequest.INITIAL_TRIGGER_ENTER != 0
        request.geofences.mapTo(entries) { Entry(it, pendingIntent, initialEnter) }
        if (!listening) {
            // Follows only LocationManager's GPS provider, where the library uses fused location.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, listener, Looper.getMainLooper())
            listening = true
        }
        locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)?.let { onLocation(it) }
        // Always returns an already finished, successful task and skips any permission check; the
        // library's call needs location permission, throwing SecurityException without it, and its
        // task can fail when geofencing is unavailable.
        return Tasks.forResult(null)
    }

    private fun onLocation(location: Location) {
        val now = SystemClock.elapsedRealtime()
        entries.removeAll { it.expiresAt <= now }
        val fired = LinkedHashMap<Pair<Int, PendingIntent>, ArrayList<String>>()
        for (e in entries) {
            val distance = FloatArray(1)
            Location.distanceBetween(location.latitude, location.longitude, e.fence.latitude, e.fence.longitude, distance)
            val inside = distance[0] <= e.fence.radius
            val transition = when {
                e.inside == null -> if (inside && e.initialEnter) Geofence.GEOFENCE_TRANSITION_ENTER else 0
                e.inside == inside -> 0
                inside -> Geofence.GEOFENCE_TRANSITION_ENTER
                else -> Geofence.GEOFENCE_TRANSITION_EXIT
            }
            e.inside = inside
            if (transition and e.fence.transitionTypes != 0) fired.getOrPut(transition to e.intent) { ArrayList() } += e.fence.requestId
        }
        for ((key, ids) in fired) {
            val fillIn = Intent().putExtra(GeofencingEvent.EXTRA_TRANSITION, key.first).putStringArrayListExtra(GeofencingEvent.EXTRA_IDS, ids)
            try {
                key.second.send(context, 0, fillIn)
            } catch (_: PendingIntent.CanceledException) {
            }
        }
    }
}
