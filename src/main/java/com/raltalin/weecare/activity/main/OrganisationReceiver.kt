package com.raltalin.weecare.activity.main

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.raltalin.weecare.WEApplication
import com.raltalin.weecare.WEContext
import com.raltalin.weecare.network.OrganisationHandler
import com.raltalin.weecare.preferences.PrefsHandler
import com.raltalin.weecare.services.BackgroundService

/**
 * Action of the welcome notification that offers several organisations: it enters the chosen
 * one, as the choice dialog of WEActivity does.
 */
class OrganisationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val organisationId = intent.getStringExtra("organisation_id") ?: return
        OrganisationHandler.isInsideOrganisation = true

        val broadcast = Intent(WEApplication.ACTION_USER_ORGANISATION)
        broadcast.putExtra("organisation_id", organisationId)
        LocalBroadcastManager.getInstance(WEContext.get()).sendBroadcast(broadcast)

        // The rules come from the organisation the background service holds under that id.
        BackgroundService.getList().firstOrNull { it.id == organisationId }?.let {
            PrefsHandler.saveOrganisationRules(it)
        }

        OrganisationHandler.saveEntranceInOrganisation(organisationId)
    }
}
