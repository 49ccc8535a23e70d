/*
 * Drives the organisation screens end to end under Robolectric. It covers a member's page
 * (loading, check-in, leaving, asking to join), the administrator's edit page (details form, rule
 * sliders, check-in, log export, map lifecycle), and the member lists with request handling,
 * invites and the QR scanner. Each test seeds users and organisations through TestSupport and
 * opens screens with an organisation id and role in the intent. It then presses views and dialog
 * buttons and asserts on views, Firestore documents, preferences and sent messages. Screens
 * started through start are kept in ctl so a test can later pause, resume or destroy them, and
 * StandIn.offline is switched on around single steps to make their network calls fail.
 */
package com.raltalin.weecare.activity.organisation

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import com.google.android.gms.maps.MapView
import com.google.firebase.StandIn
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.dynamiclinks.ktx.dynamicLinks
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.raltalin.weecare.R
import com.raltalin.weecare.TestSupport
import com.raltalin.weecare.TestSupport.idle
import com.raltalin.weecare.commons.Organisation
import com.raltalin.weecare.commons.Organisation.Role
import com.raltalin.weecare.commons.WEActivity
import com.raltalin.weecare.network.OrganisationHandler
import com.raltalin.weecare.preferences.PrefsHandler
import org.altbeacon.beacon.BeaconManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class OrganisationJobsTest {

    @Before fun setUp() = TestSupport.reset()

    private fun user(n: String, p: String) = TestSupport.signedInUser("$n@example.com", p, n.replaceFirstChar { it.uppercase() }, "Neri")
    /**
     * Switches the signed-in account back to an existing test user by email, then drains queued
     * work so the sign-in has completed before the next step.
     */
    private fun signIn(n: String) { FirebaseAuth.getInstance().signInWithEmailAndPassword("$n@example.com", "secret123"); idle() }
    /**
     * Splits a path at its last slash and returns the document's field map. For example,
     * "organisations/r/members/b" becomes collection "organisations/r/members" and id "b". The map
     * is null when the document does not exist, which the removal checks rely on.
     */
    private fun doc(p: String) = Firebase.firestore.collection(p.substringBeforeLast('/')).document(p.substringAfterLast('/')).get().result.data

    /**
     * Maps each activity to the controller that built it, so a test can drive that screen's
     * lifecycle (pause, resume, stop, destroy) after starting it.
     */
    private val ctl = HashMap<Activity, ActivityController<*>>()
    /**
     * Runs the activity up to resumed, records its controller and drains pending work before
     * returning it.
     */
    private fun <T : Activity> start(cls: Class<T>, i: Intent? = null): T =
        Robolectric.buildActivity(cls, i).setup().also { ctl[it.get()] = it }.get().also { idle() }
    /**
     * Passes the organisation id and role under the "organisation_id" and "role" extras the
     * organisation screens read.
     */
    private fun <T : Activity> open(cls: Class<T>, org: String, role: Role) =
        start(cls, Intent().putExtra("organisation_id", org).putExtra("role", role))
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.click(id: Int) { findViewById<View>(id).performClick(); idle() }
    /**
     * Runs main-looper tasks due within the next two seconds, including delayed ones, for steps
     * whose results are posted late.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    /**
     * Presses a button of the most recently shown AlertDialog, the positive one unless another is
     * given, then settles.
     */
    private fun dialog(button: Int = DialogInterface.BUTTON_POSITIVE) {
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(button).performClick(); settle()
    }

    @Test fun memberPageLeaveAndPendingRequest() {
        user("ada", "+393330000001")
        val (rose, oak) = TestSupport.organisation("Rose") to TestSupport.organisation("Oak", 44.5)
        val elm = TestSupport.organisation("Elm", 43.0)
        val bea = user("bea", "+393330000002")
        // Bea, signed in after the organisations are created, joins Rose and Elm with role id 3,
        // the visitor id.
        TestSupport.join(rose, 3); TestSupport.join(elm, 3)
        // A page that fails to load (no network) hides its wait overlay and closes on the error.
        StandIn.offline = true
        // The page is opened while offline and the flag is cleared right after, so only its
        // initial load fails.
        var a = open(OrganisationActivity::class.java, rose, Role.VISITOR)
        StandIn.offline = false
        assertFalse(a.findViewById<View>(R.id.wait_ll).isShown); dialog()
        assertTrue(a.isFinishing)
        a = open(OrganisationActivity::class.java, rose, Role.VISITOR)
        assertEquals("Rose", a.text(R.id.organisation_name))
        assertEquals("Via Roma 1\n+39021234567", a.text(R.id.organisation_info))
        // Rose's rules appear as minimum distances: 2 m with a mask, 3 m without.
        assertEquals(" > 2 m", a.text(R.id.rule_with_mask))
        assertEquals(" > 3 m", a.text(R.id.rule_without_mask))
        // The join date is today's, in the device locale, because the membership was created
        // during this test.
        assertEquals("Joined: ${SimpleDateFormat("dd MMMM yyyy", Locale.getDefault()).format(Date())}\nRole: Visitor", a.text(R.id.user_info))
        // The callback runs during the following idle(); Rose's area is drawn as one polygon of
        // three points, and three markers are on the map.
        a.findViewById<MapView>(R.id.map).getMapAsync { assertEquals(3, it.polygons.single().points.size); assertEquals(3, it.markers.size) }
        idle()
        assertFalse(a.findViewById<View>(R.id.wait_ll).isShown)
        assertTrue(a.findViewById<View>(R.id.btn_check_in).isShown)
        // Checked in here, then at Elm: scanning goes on. Checking out of Elm stops it.
        TestSupport.startBackgroundService()
        // True while the beacon manager ranges any region, which the asserts below read as
        // scanning being on.
        fun ranging() = BeaconManager.getInstanceForApplication(a.application).rangedRegions.isNotEmpty()
        a.click(R.id.btn_check_in)
        // Each page is freshly opened, so the same button checks in at Elm the first time and
        // checks out the second, as the ranging asserts show.
        open(OrganisationActivity::class.java, elm, Role.VISITOR).click(R.id.btn_check_in)
        assertTrue(ranging())
        open(OrganisationActivity::class.java, elm, Role.VISITOR).click(R.id.btn_check_in)
        assertFalse(ranging())
        // Reopened, the Rose page's remove button leaves Rose after confirmation, and the
        // membership document is deleted.
        a = open(OrganisationActivity::class.java, rose, Role.VISITOR)
        a.click(R.id.remove_btn); dialog()
        assertTrue(a.isFinishing)
        assertNull(doc("organisations/$rose/members/$bea"))

        // Makes Oak, which Bea has not joined, the current organisation; start without extras then
        // opens a page for it.
        Organisation.createInstance(Organisation("Oak", Role.VISITOR).apply { id = oak })
        a = start(OrganisationActivity::class.java)
        // Not a member, so the button offers to join; confirming sends a request and closes the
        // page.
        assertEquals("Request to join", a.text(R.id.remove_btn))
        a.click(R.id.remove_btn); dialog()
        assertTrue(a.isFinishing)
        a = start(OrganisationActivity::class.java)
        // The sent request shows as pending, and the button no longer reacts to clicks.
        assertEquals("Request pending", a.text(R.id.remove_btn))
        assertFalse(a.findViewById<View>(R.id.remove_btn).isClickable)
    }

    @Test fun adminEditsEntersAndExports() {
        val ada = user("ada", "+393330000001")
        val (rose, oak) = TestSupport.organisation("Rose") to TestSupport.organisation("Oak", 44.5)
        TestSupport.startBackgroundService()
        var a = open(EditOrganisationActivity::class.java, rose, Role.ADMINISTRATOR)
        // Opens the details form.
        a.click(R.id.edit_organisation)
        // Paused and resumed without an edit, the form leaves with no save prompt.
        ctl[a]!!.pause().resume(); idle()
        a.onBackPressed(); idle()
        // Leaving an unchanged form only hides it.
        assertEquals(View.GONE, a.findViewById<View>(R.id.edit_organisation_ll).visibility)
        a.click(R.id.edit_organisation)
        a.findViewById<EditText>(R.id.name_value).setText("Rose Garden")
        // The name change brings up the save prompt, and the positive button keeps "Rose Garden".
        a.onBackPressed(); idle(); dialog()
        a.click(R.id.setting_ll)
        // A slider position of 4 is stored as distWithMask 5, one more than the position, as the
        // stored rules check below shows.
        a.findViewById<SeekBar>(R.id.seek_bar_1).progress = 4
        a.click(R.id.save_settings_btn)
        // A slider saved from the leave prompt is stored too.
        a.click(R.id.setting_ll)
        // Position 3 becomes distWithoutMask 4 the same way, though here it is saved through the
        // leave prompt.
        a.findViewById<SeekBar>(R.id.seek_bar_2).progress = 3
        a.onBackPressed(); idle(); dialog()
        // A phone discarded with "No" is not shown again.
        a.click(R.id.edit_organisation)
        a.findViewById<EditText>(R.id.phone_value).setText("+390699990000")
        a.onBackPressed(); idle(); dialog(DialogInterface.BUTTON_NEGATIVE)
        a.click(R.id.edit_organisation)
        // The form shows the stored phone again, not the discarded one.
        assertEquals("+39021234567", a.text(R.id.phone_value))
        a.onBackPressed(); idle()
        // The header shows the name, a line break, then address and phone separated by a space.
        assertEquals("Rose Garden\nVia Roma 1 +39021234567", a.text(R.id.organisation_name))
        // A back press with no form open closes the screen.
        a.onBackPressed(); idle()
        assertTrue(a.isFinishing)
        val stored = doc("organisations/$rose")!!
        assertEquals(listOf("Rose Garden", "+39021234567"), listOf(stored["name"], stored["phone"]))
        // Rules are stored under residentsRules as Longs: 4 + 1 = 5 and 3 + 1 = 4.
        assertEquals(listOf(5L, 4L), (stored["residentsRules"] as Map<*, *>).run { listOf(get("distWithMask"), get("distWithoutMask")) })

        a = open(EditOrganisationActivity::class.java, rose, Role.ADMINISTRATOR)
        a.click(R.id.btn_check_in)
        // Checking in from the edit page closes it and marks the user as inside an organisation.
        assertTrue(a.isFinishing && OrganisationHandler.isInsideOrganisation)
        assertEquals(rose, Organisation.getUserInstance().id)
        // On check-in, Rose's stored resident distance with mask, 5, is copied into preferences.
        assertEquals(5, PrefsHandler.getIntPref(PrefsHandler.IntPref.RESIDENT_MASK_DISTANCE, 0))

        a = open(EditOrganisationActivity::class.java, rose, Role.ADMINISTRATOR)
        // Already checked in, so the same button now reads "Check out".
        assertEquals("Check out", a.text(R.id.btn_check_in))
        // Confirming the export mails the log to the signed-in administrator and ends the wait
        // overlay.
        a.click(R.id.btn_log); dialog()
        assertFalse(a.findViewById<View>(R.id.wait_ll).isShown)
        val mail = StandIn.outbox.last()
        assertEquals("ada@example.com", mail.to)
        // Index 1 is the line after the body's first one; it ends with first name, last name and
        // user id separated by semicolons.
        assertTrue(mail.body.lines()[1].endsWith(";Ada;Neri;$ada"))
        // The map follows the screen's pause and destroy.
        val map = a.findViewById<MapView>(R.id.map)
        // The state is read after pause and again after destroy, so both transitions are checked.
        ctl[a]!!.pause(); val paused = map.state
        ctl[a]!!.stop().destroy()
        assertEquals(listOf("paused", "destroyed"), listOf(paused, map.state))
        // Checked in at Rose, the user checks in at Oak: still inside, with Oak's rules.
        open(EditOrganisationActivity::class.java, oak, Role.ADMINISTRATOR).click(R.id.btn_check_in)
        assertTrue(OrganisationHandler.isInsideOrganisation)
        // Oak's resident distance with mask is 1, so the preference moving from 5 to 1 shows that
        // Oak's rules replaced Rose's.
        assertEquals(1, PrefsHandler.getIntPref(PrefsHandler.IntPref.RESIDENT_MASK_DISTANCE, 0))
    }

    /**
     * Takes the intent a last started and starts the class named in its component with it, so the
     * new screen is also registered in ctl.
     */
    private fun next(a: Activity): Activity = shadowOf(a).nextStartedActivity.let { start(Class.forName(it.component!!.className).asSubclass(Activity::class.java), it) }
    /**
     * Clicks the attached row whose member_name equals the given name and opens the member page it
     * launches; first throws if no row matches.
     */
    private fun row(l: Activity, name: String) = l.findViewById<RecyclerView>(R.id.rv_members).children
        .first { it.findViewById<TextView>(R.id.member_name).text == name }.performClick().let { next(l) }
    /**
     * Resolves the dynamic link, reads its inviteCode query parameter and returns the fields of
     * invites/<code>; any missing part fails the test through !!.
     */
    private fun invite(link: String) = doc("invites/" + Firebase.dynamicLinks.getDynamicLink(Intent(Intent.ACTION_VIEW, Uri.parse(link))).result!!.link!!.getQueryParameter("inviteCode"))!!
    /**
     * Encodes the text as a 200×200 QR matrix and paints each cell as one black or white pixel,
     * giving a frame the scanner can decode.
     */
    private fun qr(text: String) = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200).let { m ->
        Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).apply { for (x in 0 until 200) for (y in 0 until 200) setPixel(x, y, if (m[x, y]) Color.BLACK else Color.WHITE) } }
    /**
     * Names of the rows currently attached to rv_members, as a set so their order does not matter.
     */
    private fun members(l: Activity) = l.findViewById<RecyclerView>(R.id.rv_members).children.map { it.findViewById<TextView>(R.id.member_name).text.toString() }.toSet()

    @Test fun membersRequestsRolesAndInvites() {
        user("ada", "+393330000001")
        val rose = TestSupport.organisation("Rose")
        // Bea and Cai are created in turn, with phones ending 10 and 11, and each one, while
        // signed in, sends Rose a join request.
        val (bea, cai) = listOf("bea", "cai").mapIndexed { i, n -> user(n, "+39333000001$i").also { OrganisationHandler.createRequestInvite(WeakReference(null), rose); idle() } }
        val dan = user("dan", "+393330000020")
        // Dan, the last user signed in, joins Rose with role id 2, the resident id.
        TestSupport.join(rose, 2)
        // Back to Ada, who administers Rose.
        signIn("ada")
        val edit = open(EditOrganisationActivity::class.java, rose, Role.ADMINISTRATOR)
        edit.click(R.id.request_ll)
        val requests = next(edit)
        assertEquals(setOf("Bea Neri", "Cai Neri"), members(requests))
        var m = row(requests, "Bea Neri")
        // A request's member page offers "Accept" on its save button.
        assertEquals("Accept", m.text(R.id.save_member_btn))
        m.click(R.id.save_member_btn); settle()
        assertTrue(m.isFinishing)
        // The accepted request becomes a member with role 3, the visitor id.
        assertEquals(3L, doc("organisations/$rose/members/$bea")!!["role"])
        m = row(requests, "Cai Neri")
        // Deleting a request adds no member; once both requests are handled, no document is left
        // in "requests".
        m.click(R.id.delete_member_btn); settle()
        assertTrue(m.isFinishing)
        assertNull(doc("organisations/$rose/members/$cai"))
        assertTrue(Firebase.firestore.collection("requests").get().result.none())

        edit.click(R.id.resident_ll)
        val residents = next(edit)
        assertEquals(setOf("Ada Neri", "Dan Neri"), members(residents))
        // A search stays applied when the list reloads; a quick pause and resume keeps one reload loop.
        residents.findViewById<EditText>(R.id.search_member).setText("Dan")
        // Keeps the screen's handler so its queue can be checked right after the pause and resume.
        val loop = (residents as WEActivity).handler!!
        ctl[residents]!!.pause().resume()
        // No message with what 0 is queued straight after the resume.
        assertFalse(loop.hasMessages(0))
        // Six seconds of main-looper time let the list reload, and the "Dan" filter still applies
        // afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertEquals(setOf("Dan Neri"), members(residents))
        m = row(residents, "Dan Neri")
        assertEquals("dan@example.com", m.text(R.id.email_value))
        // Choosing receptionist and saving stores role 1 for Dan.
        m.click(R.id.radio_receptionist); m.click(R.id.save_member_btn); settle()
        assertEquals(1L, doc("organisations/$rose/members/$dan")!!["role"])
        // Bea, accepted as a visitor above, is listed under visitors and removed from there.
        edit.click(R.id.visitor_ll)
        m = row(next(edit), "Bea Neri")
        m.click(R.id.delete_member_btn); settle()
        assertNull(doc("organisations/$rose/members/$bea"))

        shadowOf(residents).clickMenuItem(R.id.item_1)
        residents.click(R.id.add_btn)
        val add = next(residents)
        add.click(R.id.radio_visitor)
        add.findViewById<EditText>(R.id.email_input_value).setText("zoe@example.com")
        add.click(R.id.send_email_btn)
        // The email button launches a chooser, so the mail intent is the one wrapped in its
        // EXTRA_INTENT.
        val mail = shadowOf(add).nextStartedActivityForResult.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("mailto:zoe@example.com", mail.dataString)
        // The invite link is taken from the HTML body by pattern; the invite it leads to carries
        // role 3, matching the visitor choice.
        val link = Regex("https://links.example/\\w+").find(mail.getStringExtra(Intent.EXTRA_HTML_TEXT)!!)!!.value
        assertEquals(3L, invite(link)["role"])
        add.click(R.id.radio_receptionist)
        add.findViewById<EditText>(R.id.sms_input_value).setText("333 1234567")
        add.click(R.id.send_sms_btn)
        val sms = shadowOf(add).nextStartedActivityForResult.intent
        // The typed "333 1234567" is sent as "+13331234567": the space is removed and "+1" is put
        // before the digits.
        assertEquals("+13331234567", sms.getStringExtra("address"))
        // The SMS body ends with the link after ": ", and this receptionist invite carries role 1.
        assertEquals(1L, invite(sms.getStringExtra("sms_body")!!.substringAfter(": "))["role"])

        residents.click(R.id.add_qr_btn)
        // Cast so the test can feed bitmaps straight into the scanner's preview callback.
        val scan = next(residents) as ScannerMemberActivity
        // A QR of text that is no user's id: no push, the screen stays and scans on.
        val sent = StandIn.outbox.size
        // The screen reads the code and finds no matching user.
        scan.onPreviewFrame(qr("Zq7NoSuchUser42")); idle()
        assertEquals(sent, StandIn.outbox.size)
        assertFalse(scan.isFinishing)
        // An invite the server fails to create (no network) ends the wait with an error, and the scanner reads on.
        scan.onPreviewFrame(qr(cai)); StandIn.offline = true; idle(); StandIn.offline = false
        // The offline flag was set after the frame was read but before idle(), so only the invite
        // creation queued by the scan failed; dialog() then dismisses the error.
        assertFalse(scan.findViewById<View>(R.id.wait_ll).isShown); dialog()
        // The same code scanned again, now online, succeeds.
        scan.onPreviewFrame(qr(cai)); idle()
        val push = StandIn.outbox.last()
        // The push is addressed to Cai's stored push token.
        assertEquals(doc("users/$cai")!!["pushToken"], push.to)
        // Only org_id and role are compared: the invite names Rose with role 2, the resident id.
        assertEquals(mapOf("org_id" to rose, "role" to 2L), doc("invites/" + push.data["inviteCode"])!!.filterKeys { it == "org_id" || it == "role" })
        // The neutral button of the confirmation closes the scanner.
        dialog(DialogInterface.BUTTON_NEUTRAL)
        assertTrue(scan.isFinishing)
    }
}
