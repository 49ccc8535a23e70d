/*
 * Receives Firebase Cloud Messaging events. New tokens go to AuthenticationHandler, and each
 * message first reloads the user's organisation and then either starts an invite lookup or shows
 * the notification body. For invites the service acts as its own
 * OrganisationHandler.MemberInviteInfo listener, keeping the invite code until onInviteInfo
 * returns the organisation name for the consent alert.
 */
package com.raltalin.weecare.notification

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.raltalin.weecare.WEApplication
import com.raltalin.weecare.network.AuthenticationHandler
import com.raltalin.weecare.network.OrganisationHandler
import java.lang.ref.WeakReference

class PushNotificationService : FirebaseMessagingService(), OrganisationHandler.MemberInviteInfo {
    private lateinit var inviteCode: String

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        if (token.isNotEmpty()) {
            AuthenticationHandler.updatePushToken(token)
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        WEApplication.reloadUserOrganisation()

        if (remoteMessage.data["type"] == "INVITE_QR_PUSH") {
            // Kept in a field because onInviteInfo receives only the organisation name.
            inviteCode = remoteMessage.data["inviteCode"].toString()
            OrganisationHandler.getInviteInfo(WeakReference(this), inviteCode)
        } else {
            // Non-invite messages are shown by their notification payload. A data-only message
            // has none and is ignored.
            remoteMessage.notification?.let { WEApplication.showPushNotificationMessage(it.body.toString()) }
        }
    }

    /**
     * The remaining interface callbacks are not needed by this service and do nothing.
     */
    override fun onCreateInvite(success: Boolean, inviteCode: String) {}

    override fun onInviteInfo(success: Boolean, nameOrganisation: String) {
        if (success) {
            WEApplication.openAlertConsent(nameOrganisation, inviteCode)
        }
    }

    override fun onQrPushSend(success: Boolean) {}

    override fun onUseInvite(success: Boolean) {}
}
