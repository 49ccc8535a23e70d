package com.raltalin.weecare.location

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the geofence transitions and hands them to GeoFenceTransitionsJobIntentService.
 */
class GeoFenceBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        GeoFenceTransitionsJobIntentService.enqueueWork(context, intent)
    }
}
