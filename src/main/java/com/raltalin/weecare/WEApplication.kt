/*
 * Tracks the foreground activity through lifecycle callbacks and turns geofence transitions into
 * organisation state. On a transition, organisations are matched from BackgroundService's list by
 * geofence request id. A single match becomes the user's organisation, has its rules saved and its
 * entrance recorded, while several matches only prompt the user to choose. Messages go out as
 * local broadcasts when an activity is tracked and as a system notification when none is. Exit
 * clears all organisation state and stops scanning.
 */
package com.raltalin.weecare

import android.app.Activity
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.location.Geofence
import com.raltalin.beacon.BeaconHandler
import com.raltalin.weecare.activity.main.MainActivity
import com.raltalin.weecare.activity.main.OrganisationReceiver
import com.raltalin.weecare.activity.main.WelcomeActivity
import com.raltalin.weecare.commons.Organisation
import com.raltalin.weecare.commons.WEActivity
import com.raltalin.weecare.commons.components.Fonts
import com.raltalin.weecare.network.AuthenticationHandler
import com.raltalin.weecare.network.OrganisationHandler
import com.raltalin.weecare.preferences.PrefsHandler
import com.raltalin.weecare.services.BackgroundService

class WEApplication : Application(), Application.ActivityLifecycleCallbacks, AuthenticationHandler.TokenListener {

    companion object {
        /**
         * Set on create, start and resume, and cleared on pause, so it is null between an
         * activity's pause and the next start or resume. In that window, messages take the
         * notification path.
         */
        var activity: Activity? = null
        const val ACTION_USER_ORGANISATION = "action_user_organisation"
        const val ACTION_MESSAGE = "action_message"

        /**
         * Does nothing while already marked inside. Scanning starts before the list is checked. An
         * empty list takes the several-organisations branch, so its notification has no actions
         * and opens MainActivity.
         */
        fun onOrganisationEntered(organisations: ArrayList<Organisation>) {
            if (!OrganisationHandler.isInsideOrganisation) {
                BackgroundService.startScanning()
                if (organisations.size == 1) {
                    OrganisationHandler.isInsideOrganisation = true
                    val message = WEContext.get().getString(R.string.welcome_to_organisation, organisations[0].name)
                    // The organisation broadcast is only sent when an activity is tracked, and
                    // always after the message broadcast.
                    val intent = Intent(ACTION_USER_ORGANISATION)
                    intent.putExtra("organisation_id", organisations[0].id)
                    Organisation.createUserInstance(organisations[0])
                    if (activity == null) {
                        sendNotification(message, ArrayList())
                    } else {
                        val intentMessage = Intent(ACTION_MESSAGE)
                        intentMessage.putExtra("message", message)
                        LocalBroadcastManager.getInstance(WEContext.get()).sendBroadcast(intentMessage)
                        LocalBroadcastManager.getInstance(WEContext.get()).sendBroadcast(intent)
                    }
                    // Rules and the entrance are saved whether the user was told by broadcast or
                    // by notification.
                    PrefsHandler.saveOrganisationRules(organisations[0])
                    OrganisationHandler.saveEntranceInOrganisation(organisations[0].id)
                } else {
                    val message = WEContext.get().getString(R.string.welcome_to_more_organisation)
                    if (activity == null) {
                        sendNotification(message, organisations)
                    } else {
                        val intent = Intent(ACTION_MESSAGE)
                        intent.putExtra("message", message)
                        intent.putExtra("organisations", organisations)
                        LocalBroadcastManager.getInstance(WEContext.get()).sendBroadcast(intent)
                    }
                }
            }
        }

        /**
         * Enter only acts while not marked inside an organisation. Exit always resets the user
         * organisation to an empty one and broadcasts an empty id; other transitions go on to matching.
         */
        fun createOrganisationMessage(idTransition: Int, triggeringGeoFences: List<Geofence>) {
            if (!OrganisationHandler.isInsideOrganisation || idTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                val organisations: ArrayList<Organisation> = ArrayList()
                // Only ENTER starts scanning here. Other non-exit transitions go straight to
                // matching.
                if (idTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                    BackgroundService.startScanning()
                } else if (idTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                    OrganisationHandler.isInsideOrganisation = false
                    BackgroundService.stopScanning()
                    PrefsHandler.clearOrganisationRules()
                    Organisation.createUserInstance(Organisation())
                    val intent = Intent(ACTION_USER_ORGANISATION)
                    intent.putExtra("organisation_id", "")
                    LocalBroadcastManager.getInstance(WEContext.get()).sendBroadcast(intent)
                    return
                }
                // For each triggering geofence, every organisation whose id equals its request id
                // is appended, so two geofences with the same request id add that organisation
                // twice and lead to the several-organisations branch.
                val organisationList = BackgroundService.getList()
                for (geofence in triggeringGeoFences) {
                    for (organisation in organisationList) {
                        if (organisation.id == geofence.requestId) {
                            organisations.add(organisation)
                        }
                    }
                }
                // With no match, nothing else happens, although on ENTER scanning has already
                // started.
                if (organisations.size > 0) {
                    if (organisations.size == 1) {
                        // Only ENTER marks the user inside. For example, a DWELL with one match
                        // still sets the user organisation and saves its rules, but leaves
                        // isInsideOrganisation false, so a later ENTER runs this path again.
                        if (idTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                            OrganisationHandler.isInsideOrganisation = true
                        }
                        val message = WEContext.get().getString(R.string.welcome_to_organisation, organisations[0].name)
                        val intent = Intent(ACTION_USER_ORGANISATION)
                        intent.putExtra("organisation_id", organisations[0].id)
                        Organisation.createUserInstance(organisations[0])
                        if (activity == null) {
                            sendNotification(message, ArrayList())
                        } else {
                            val intentMessage = Intent(ACTION_MESSAGE)
                            intentMessage.putExtra("message", message)
                            LocalBroadcastManager.getInstance(WEContext.get()).sendBroadcast(intentMessage)
                            LocalBroadcastManager.getInstance(WEContext.get()).sendBroadcast(intent)
                        }
                        PrefsHandler.saveOrganisationRules(organisations[0])
                        OrganisationHandler.saveEntranceInOrganisation(organisations[0].id)
                    } else {
                        val message = WEContext.get().getString(R.string.welcome_to_more_organisation)
                        if (activity == null) {
                            sendNotification(message, organisations)
                        } else {
                            val intent = Intent(ACTION_MESSAGE)
                            intent.putExtra("message", message)
                            intent.putExtra("organisations", organisations)
                            LocalBroadcastManager.getInstance(WEContext.get()).sendBroadcast(intent)
                        }
                    }
                }
            }
        }

        private fun sendNotification(message: String, organisations: ArrayList<Organisation>) {
            // Channel "1" is created on Android O and above before the builder uses that id.
            // Creating a channel that already exists leaves it unchanged.
            val notificationManager = WEContext.get().getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val name = WEContext.get().getString(R.string.app_name)
                val channel = NotificationChannel("1", name, NotificationManager.IMPORTANCE_DEFAULT)
                notificationManager.createNotificationChannel(channel)
            }
            val builder = NotificationCompat.Builder(WEContext.get(), "1")
            builder.setContentTitle(WEContext.get().getString(R.string.welcome_notification))
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setSmallIcon(R.mipmap.logo)
            if (organisations.size > 0) {
                // one action per organisation, each with its own request code so the extras stay distinct
                for ((index, organisation) in organisations.withIndex()) {
                    val intent = Intent(WEContext.get(), OrganisationReceiver::class.java)
                    intent.putExtra("organisation_id", organisation.id)
                    // FLAG_UPDATE_CURRENT replaces the extras of any earlier pending intent with
                    // the same index.
                    val pendingIntent = PendingIntent.getBroadcast(WEContext.get(), index, intent, PendingIntent.FLAG_UPDATE_CURRENT)
                    builder.addAction(R.mipmap.ic_launcher, organisation.name, pendingIntent)
                }
            } else {
                // With no organisations to choose from, tapping the notification opens
                // MainActivity instead of offering actions.
                val intent = Intent(WEContext.get(), MainActivity::class.java)
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                val pendingIntent = PendingIntent.getActivity(WEContext.get(), 0, intent, 0)
                builder.setContentIntent(pendingIntent)
            }
            // The fixed id 0 means each new welcome notification replaces the previous one.
            notificationManager.notify(0, builder.build())
        }

        fun reloadUserOrganisation() {
            // Only acts when the tracked activity is a MainActivity; otherwise the call does
            // nothing.
            if (activity != null && activity is MainActivity) {
                (activity as MainActivity).getUserOrganisation()
            }
        }

        fun openAlertConsent(nameOrganisation: String, inviteCode: String) {
            if (activity != null) {
                val intent = Intent(activity, WelcomeActivity::class.java)
                intent.putExtra(WelcomeActivity.EXTRA_ORGANISATION_NAME, nameOrganisation)
                intent.putExtra(WelcomeActivity.EXTRA_INVITE_CODE, inviteCode)
                // The current activity is finished before it starts WelcomeActivity with the
                // organisation name and invite code. Nothing happens when no activity is tracked.
                activity!!.finish()
                activity!!.startActivity(intent)
            }
        }

        fun showPushNotificationMessage(message: String) {
            if (activity != null && activity is WEActivity) {
                val weActivity = activity as WEActivity
                // The activity is captured at call time and the dialog is posted to the main
                // looper, so this can be called from any thread.
                val mainHandler = Handler(Looper.getMainLooper())
                val myRunnable = Runnable { weActivity.showNotificationDialog(message) }
                mainHandler.post(myRunnable)
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Both context holders are set before anything below calls get(); the beacon PrefsHandler
        // reads the commons one.
        WEContext.application = this
        com.raltalin.weecare.commons.WEContext.application = this
        // These calls run only after both context holders are set, because they may read the
        // Application through get().
        BackgroundService.start()
        BeaconHandler.init(this)
        Fonts.init(WEContext.get().resources)
        // Registered last, so activity stays null until an activity is created after this point.
        WEContext.get().registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityPaused(activity: Activity) {
        Companion.activity = null
    }

    override fun onActivityStarted(activity: Activity) {
        Companion.activity = activity
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        Companion.activity = activity
    }

    override fun onActivityResumed(activity: Activity) {
        Companion.activity = activity
    }

    override fun onActivityDestroyed(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {}
    override fun onActivityStopped(activity: Activity) {}
    /**
     * A failed token creation is ignored, and only a successful token is sent on.
     */
    override fun onTokenCreated(success: Boolean, token: String) {
        if (success) AuthenticationHandler.updatePushToken(token)
    }
}
