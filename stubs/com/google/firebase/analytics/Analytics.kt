// Stand-in for Google Analytics for Firebase (com.google.firebase.analytics): keeps the collection consent flag (StandIn.analyticsCollectionEnabled).
package com.google.firebase.analytics

import android.content.Context
import com.google.firebase.StandIn

class FirebaseAnalytics private constructor() {
    fun setAnalyticsCollectionEnabled(enabled: Boolean) { StandIn.analyticsCollectionEnabled = enabled }

    companion object {
        private val instance = FirebaseAnalytics()
        @JvmStatic fun getInstance(context: Context) = instance
    }
}
