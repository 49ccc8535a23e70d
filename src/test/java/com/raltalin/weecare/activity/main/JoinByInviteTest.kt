/*
 * Checks the three ways a user joins an organisation through an invite: typing the code, opening a
 * dynamic link and receiving a QR invite push. Invites are created through callable functions, and
 * each join is confirmed in a dialog that must name the organisation; the member's role is then
 * read back from Firestore. The same user joins two organisations, one of them twice, so the last
 * check shows a later invite replacing the earlier role.
 */
package com.raltalin.weecare.activity.main

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.google.firebase.StandIn
import com.google.firebase.dynamiclinks.ktx.dynamicLinks
import com.google.firebase.dynamiclinks.ktx.shortLinkAsync
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.RemoteMessage
import com.raltalin.weecare.R
import com.raltalin.weecare.TestSupport
import com.raltalin.weecare.notification.PushNotificationService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class JoinByInviteTest {
    @Before fun setUp() = TestSupport.reset()

    /**
     * Calls a callable function with a JSON payload built from the pairs and reads its result
     * directly, so the call must already have completed; the data comes back as a map or null.
     */
    private fun call(name: String, vararg kv: Pair<String, Any>) =
        FirebaseFunctions.getInstance().getHttpsCallable(name).call(JSONObject(mapOf(*kv))).result.data as Map<*, *>?
    private fun invite(org: String, role: Int) = call("createInvite", "org_id" to org, "role" to role)!!["inviteCode"] as String
    private fun start(i: Intent) = Robolectric.buildActivity(WelcomeActivity::class.java, i).setup().get().also { TestSupport.idle() }
    /**
     * Builds a short dynamic link for the long link. Idling lets the success listener store the
     * short URI before WelcomeActivity is opened with it in an ACTION_VIEW intent; if no short
     * link arrives, the intent carries null data.
     */
    private fun follow(link: String): WelcomeActivity {
        var short: Uri? = null
        Firebase.dynamicLinks.shortLinkAsync { this.link = Uri.parse(link); domainUriPrefix = "https://links.example" }
            .addOnSuccessListener { short = it.shortLink }
        TestSupport.idle()
        return start(Intent(Intent.ACTION_VIEW, short))
    }
    private fun shown(a: Activity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE
    /**
     * Reads the role field of the document organisations/<org>/members/<uid>; the role comes back
     * as a Long, hence the 3L and 2L checks.
     */
    private fun role(org: String, uid: String) =
        FirebaseFirestore.getInstance().collection("organisations/$org/members").document(uid).get().result["role"]

    /**
     * Confirms the join dialog only after checking that its message names the organisation, then
     * idles so the join can complete.
     */
    private fun agree(org: String) {
        val d = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(shadowOf(d).message.contains(org))
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); TestSupport.idle()
    }

    private fun verify(a: Activity, code: String) {
        a.findViewById<EditText>(R.id.verify_code_value).setText(code)
        a.findViewById<View>(R.id.verify_code).performClick(); TestSupport.idle()
    }

    @Test fun joinByCodeLinkAndQrPush() {
        TestSupport.signedInUser()
        val serena = TestSupport.organisation("Villa Serena")
        val rosa = TestSupport.organisation("Villa Rosa")
        // Creates three invites: role 3 for the first organisation by code, role 3 for the second
        // by link, and role 2 for the first again by QR push. They are created while the first
        // user is signed in; the second user is signed in afterwards and is the one who joins.
        val (byCode, byLink, byQr) = listOf(serena to 3, rosa to 3, serena to 2).map { invite(it.first, it.second) }
        val bea = TestSupport.signedInUser("bea@example.com", "+393337654321", "Bea", "Bianchi")

        var a = start(Intent(RuntimeEnvironment.getApplication(), WelcomeActivity::class.java))
        val views = ArrayList<View>()
        // Finds the insert-code entry by its visible text and clicks the first match, which shows
        // the code-entry layout.
        a.window.decorView.findViewsWithText(views, a.getString(R.string.label_insert_code), View.FIND_VIEWS_WITH_TEXT)
        views[0].performClick()
        assertTrue(shown(a, R.id.insert_code_ll))
        // An unknown code opens no dialog and does not show the waiting layout.
        verify(a, "ZZZZZZ")
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertFalse(shown(a, R.id.wait_ll))
        verify(a, byCode)
        agree("Villa Serena")
        assertTrue(shown(a, R.id.finish_ll))
        assertEquals(3L, role(serena, bea))

        // Neither a link with no query nor one with the inviteCode key but no value may open the
        // code-entry layout.
        for (bad in listOf("", "?inviteCode")) assertFalse(shown(follow("https://links.example/invite$bad"), R.id.insert_code_ll))
        a = follow("https://links.example/invite?inviteCode=$byLink")
        // The link path gets a further second of main-looper time before its join dialog is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        agree("Villa Rosa")
        assertEquals(3L, role(rosa, bea))

        // Takes the last push entry in StandIn.outbox, which follows the sendInviteQRPush call,
        // and delivers its data to a newly created PushNotificationService. The open
        // WelcomeActivity then finishes, and the intent it started is opened to confirm the join.
        call("sendInviteQRPush", "inviteCode" to byQr, "org_id" to serena, "user_id" to bea)
        val push = StandIn.outbox.last { it.kind == "push" }
        Robolectric.buildService(PushNotificationService::class.java).create().get().onMessageReceived(RemoteMessage(push.data))
        TestSupport.idle()
        assertTrue(a.isFinishing)
        a = start(shadowOf(a).nextStartedActivity)
        agree("Villa Serena")
        assertTrue(shown(a, R.id.finish_ll))
        // Role 2 now replaces the role 3 this user received in the first organisation by code.
        assertEquals(2L, role(serena, bea))
    }
}
