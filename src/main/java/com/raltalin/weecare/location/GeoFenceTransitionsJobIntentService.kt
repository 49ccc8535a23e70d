package com.raltalin.weecare.location

import android.content.Context
import android.content.Intent
import androidx.core.app.JobIntentService
import com.google.android.gms.location.GeofencingEvent
import com.raltalin.weecare.WEApplication
import timber.log.Timber

/**
 * A subclass of JobIntentService that handles incoming intents.
 * Note that you must also add this service to your AndroidManifest.xml file.
 */
class GeoFenceTransitionsJobIntentService : JobIntentService() {
    override fun onHandleWork(intent: Intent) {
        val geofencingEvent = GeofencingEvent.fromIntent(intent)
        // An event with an error is logged and dropped, and nothing reaches WEApplication.
        if (geofencingEvent.hasError()) {
            Timber.e("error")
            return
        }
        val geofenceTransition = geofencingEvent.geofenceTransition
        val triggeringGeofences = geofencingEvent.triggeringGeofences
        WEApplication.createOrganisationMessage(geofenceTransition, triggeringGeofences)
    }

    companion object {
        /**
         * JobIntentService expects the same job ID every time work is enqueued for this class.
         */
        private const val jobId = 1

        /**
         * Extends JobIntentService to send serialized work to the system.
         * The information is delivered to onHandleWork(Intent).
         */
        fun enqueueWork(context: Context, intent: Intent) {
            // This resolves to JobIntentService's four-argument static enqueueWork, not this
            // method.
            enqueueWork(context, GeoFenceTransitionsJobIntentService::class.java, jobId, intent)
        }
    }
}
