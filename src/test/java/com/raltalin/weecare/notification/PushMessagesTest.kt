/*
 * Drives PushNotificationService by hand under Robolectric and follows pushes from token refresh
 * to the screen. A new token must be written to the user's Firestore document. A notification
 * message must show as an alert dialog. An invite push made by the createInvite and
 * sendInviteQRPush functions must finish MainActivity and open WelcomeActivity with the
 * organisation's name. The background service and MainActivity are started before any message
 * arrives.
 */
package com.raltalin.weecare.notification

import com.google.firebase.StandIn
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.RemoteMessage
import com.raltalin.weecare.TestSupport
import com.raltalin.weecare.activity.main.MainActivity
import com.raltalin.weecare.activity.main.WelcomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class PushMessagesTest {
    @Test fun pushMessages() {
        TestSupport.reset()
        val uid = TestSupport.signedInUser()
        TestSupport.startBackgroundService()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val fcm = Robolectric.buildService(PushNotificationService::class.java).create().get()
        fcm.onNewToken("token-2"); TestSupport.idle()
        assertEquals("token-2", Firebase.firestore.collection("users").document(uid).get().result["pushToken"])

        fcm.onMessageReceived(RemoteMessage(emptyMap(), RemoteMessage.Notification("WeeCare", "Visiting hours changed"))); TestSupport.idle()
        assertEquals("Visiting hours changed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        fcm.onMessageReceived(RemoteMessage(mapOf("type" to "ORGANISATION_UPDATE"))); TestSupport.idle()

        val org = TestSupport.organisation("Casa Serena")
        val fn = FirebaseFunctions.getInstance()
        // The role is passed as the raw number 3; the reply map carries the inviteCode that
        // sendInviteQRPush needs along with the organisation and user ids.
        val code = (fn.getHttpsCallable("createInvite").call(mapOf("org_id" to org, "role" to 3)).result.data as Map<*, *>)["inviteCode"]
        fn.getHttpsCallable("sendInviteQRPush").call(mapOf("inviteCode" to code, "org_id" to org, "user_id" to uid))
        // The push is taken from StandIn.outbox, checked to target the token registered above, and
        // its data payload is then fed back into onMessageReceived as a delivery.
        val push = StandIn.outbox.last { it.kind == "push" }
        assertEquals("token-2", push.to)
        fcm.onMessageReceived(RemoteMessage(push.data)); TestSupport.idle()
        // This is the intent that MainActivity started while it handled the invite push.
        val consent = shadowOf(main).nextStartedActivity
        assertTrue(main.isFinishing)
        assertEquals(WelcomeActivity::class.java.name, consent.component?.className)
        assertEquals("Casa Serena", consent.getStringExtra(WelcomeActivity.EXTRA_ORGANISATION_NAME))
    }
}
