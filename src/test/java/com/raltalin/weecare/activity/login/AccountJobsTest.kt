/*
 * Drives the sign-in side of the app end to end under Robolectric: launcher routing, the showcase
 * pager, terms acceptance, registration, login with an SMS code and password recovery. Each test
 * starts from TestSupport.reset, builds activities through start or launch, and advances the main
 * looper with step after every action so that posted work and started intents become visible.
 * Navigation is checked through the queue of started intents, which nextStartedActivity pops one
 * at a time, so the order of next calls matters. Private fields of custom views are read by
 * reflection through field, and work queued with AsyncTask.execute is flushed with drain.
 */
package com.raltalin.weecare.activity.login

import android.app.Activity
import android.content.Intent
import android.os.AsyncTask
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.google.firebase.StandIn
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.raltalin.weecare.R
import com.raltalin.weecare.TestSupport
import com.raltalin.weecare.activity.beacon.CareBeaconSetupActivity
import com.raltalin.weecare.activity.main.MainActivity
import com.raltalin.weecare.activity.showcase.ShowcaseActivity
import com.raltalin.weecare.commons.WEUtils
import com.raltalin.weecare.network.AuthenticationHandler
import com.raltalin.weecare.preferences.PrefsHandler
import com.raltalin.weecare.preferences.PrefsHandler.BoolPref
import com.raltalin.weecare.preferences.PrefsHandler.IntPref
import com.raltalin.weecare.preferences.PrefsHandler.StringPref
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Runs before every test, so each test starts from the state TestSupport.reset leaves rather
     * than from the prefs or sign-in of an earlier test.
     */
    @Before fun setUp() = TestSupport.reset()

    /**
     * Advances the main looper's clock by one second, running every task posted or delayed within
     * that window; it follows each action because clicks and lifecycle calls often post their
     * follow-up work.
     */
    private fun step() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /**
     * Builds the activity and, unless onCreate already finished it (as a routing activity does
     * when it forwards elsewhere), carries it through start, postCreate, resume and visible. A
     * finishing activity is returned after create only, so its started intent can still be read.
     */
    private fun <T : Activity> start(cls: Class<T>, intent: Intent? = null): T {
        val c = Robolectric.buildActivity(cls, intent).create()
        if (!c.get().isFinishing) c.start().postCreate(null).resume().visible()
        step()
        return c.get()
    }

    /**
     * Resolves the package's launcher intent and starts whatever activity class it names, so the
     * test follows the manifest rather than a fixed entry point; the !! fails the test if there is
     * no launcher entry.
     */
    private fun launch(): Activity {
        val i = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return start(Class.forName(i.component!!.className).asSubclass(Activity::class.java), i)
    }

    /**
     * nextStartedActivity removes the intent it returns, so each call yields the next started
     * activity, or null once the queue is empty.
     */
    private fun next(a: Activity) = shadowOf(a).nextStartedActivity
    private fun nextName(a: Activity) = next(a)?.component?.className
    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * Reads the message of the most recently shown alert dialog; it throws if no dialog has been
     * shown.
     */
    private fun dialogText() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
    private fun Activity.type(id: Int, s: String) = findViewById<EditText>(id).setText(s)
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Clicks the shown clickable view labelled [label], as a user taps it. */
    private fun Activity.tap(label: Int) {
        fun find(v: View): View? = if (v.isShown && v.hasOnClickListeners() && (v as? TextView)?.text?.toString() == getString(label)) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        find(window.decorView)!!.performClick()
        step()
    }

    /**
     * Reads a field declared directly on the receiver's class by reflection, so fields inherited
     * from a superclass are not found; the cast to T is unchecked, so a wrong type only fails
     * where the value is used.
     */
    private fun <T> Any.field(name: String) = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

    /** Waits for the app's AsyncTask.execute work queued so far (one serial queue), then runs what it posted. */
    private fun drain() { val l = CountDownLatch(1); AsyncTask.execute { l.countDown() }; l.await(20, TimeUnit.SECONDS); step() }

    /**
     * Launches three times from progressively later user states. A fresh install forwards to the
     * showcase and finishes. Once first access is over and a leftover name pref exists, launching
     * goes to the login choice and clears that name. With a signed-in user the launcher activity
     * is MainActivity itself, which stays open and shows the profile name.
     */
    @Test fun launchRoutesByUserState() {
        TestSupport.startBackgroundService()
        var a = launch()
        assertTrue(a.isFinishing)
        assertEquals(ShowcaseActivity::class.java.name, nextName(a))
        PrefsHandler.setBoolPref(BoolPref.IS_FIRST_ACCESS, false)
        PrefsHandler.setStringPref(StringPref.NAME, "Old")
        a = launch()
        assertEquals(LoginOrRegisterActivity::class.java.name, nextName(a))
        assertEquals("", PrefsHandler.getStringPref(StringPref.NAME, ""))
        TestSupport.signedInUser()
        a = launch()
        assertTrue(a is MainActivity && !a.isFinishing)
        assertEquals("Anna Rossi", a.text(R.id.profile_name))
    }

    /**
     * Moves the pager to pages 1 and 2 so that the last page's fragment exists. The start button
     * is shown only on the last page: it is hidden again on page 1 and reappears on page 2 before
     * it is clicked.
     */
    @Test fun showcaseSwipesThenGoesOn() {
        val a = start(ShowcaseActivity::class.java)
        val pager = a.findViewById<ViewPager>(R.id.view_pager)
        val startButton = a.findViewById<View>(R.id.start_button)
        for (page in 1..2) { pager.currentItem = page; step() }
        // The tag follows FragmentPagerAdapter's android:switcher:<pager id>:<position> naming, so
        // position 2 is the third and last page.
        val last = a.supportFragmentManager.findFragmentByTag("android:switcher:${R.id.view_pager}:2")!!.requireView()
        assertEquals(a.getString(R.string.showcase_text_3), (last.findViewById<TextView>(R.id.text_view)).text.toString())
        assertTrue(startButton.isShown)
        pager.currentItem = 1; step()
        assertFalse(startButton.isShown)
        pager.currentItem = 2; step()
        startButton.performClick()
        assertEquals(LoginOrRegisterActivity::class.java.name, nextName(a))
        // Clicking start also records that first access is over, the state under which the routing
        // test's second launch skips the showcase.
        assertFalse(PrefsHandler.getBoolPref(BoolPref.IS_FIRST_ACCESS, true))
    }

    /**
     * Both buttons on the login-or-register screen start an intent. The register intent carries
     * IS_LOGIN false, and the login intent is then fed to TOSActivity.
     */
    @Test fun termsAcceptedPageByPageThenLogin() {
        val choice = start(LoginOrRegisterActivity::class.java)
        choice.tap(R.string.generic_register)
        // This call pops the register intent, so the next(choice) call below returns the login
        // intent.
        assertEquals(false, next(choice).extras!!.get("IS_LOGIN"))
        choice.tap(R.string.activity_title_login)
        val a = start(TOSActivity::class.java, next(choice))
        val agree = a.findViewById<View>(R.id.agree_button)
        val disagree = a.findViewById<View>(R.id.disagree_button)
        val pages = a.resources.getStringArray(R.array.tos_acceptance)
        // On each of the first three pages the disagree button stays disabled and agreeing
        // advances to the next entry of tos_acceptance; only the fourth page allows disagreeing.
        for (i in 0..2) {
            assertEquals(pages[i], a.text(R.id.acceptance_text_view))
            assertFalse(disagree.isEnabled)
            agree.performClick(); step()
        }
        assertEquals(pages[3], a.text(R.id.acceptance_text_view))
        disagree.performClick(); step()
        // Reads each dot view's private acceptanceState by reflection; the expected list records
        // three agreements and then the disagreement on page four.
        val dots = listOf(R.id.tos_dot_1, R.id.tos_dot_2, R.id.tos_dot_3, R.id.tos_dot_4).map { a.findViewById<TosDotView>(it).field<Any>("acceptanceState").toString() }
        assertEquals(listOf("AGREED", "AGREED", "AGREED", "DISAGREED"), dots)
        // Disagreeing on the fourth page leaves analytics collection turned off, and login still
        // follows.
        assertEquals(false, StandIn.analyticsCollectionEnabled)
        assertEquals(LoginActivity::class.java.name, nextName(a))
    }

    @Test fun registrationInSixSteps() {
        // Creates an account with this address and signs out, so the registration below runs into
        // an address that is already taken.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("used@example.com", "secret123"); step()
        FirebaseAuth.getInstance().signOut()
        val a = start(RegisterActivity::class.java)
        a.tap(R.string.label_continue)
        assertEquals(a.getString(R.string.generic_empty_fields), toast())
        a.type(R.id.name_edit_text, "Anna"); a.type(R.id.surname_edit_text, "Rossi"); a.tap(R.string.label_continue)
        a.type(R.id.email_edit_text, "used@example.com"); a.type(R.id.phone_number_edit_text, "2025550143"); a.tap(R.string.label_continue)
        // The summary shows the digits, which were typed without a country code, with a +1 prefix
        // and a space; the phone stored later is +12025550143, with no space.
        assertEquals("+1 2025550143", a.text(R.id.phone_number_text_view))
        a.tap(R.string.label_continue)
        assertEquals(a.getString(R.string.registration_contact_used), dialogText())
        ShadowAlertDialog.getLatestAlertDialog().dismiss()
        // Edit returns to the contact step, where the address is replaced; the two continues then
        // pass the contact step and its summary.
        a.tap(R.string.label_edit)
        a.type(R.id.email_edit_text, "anna@example.com"); a.tap(R.string.label_continue); a.tap(R.string.label_continue)
        a.type(R.id.password_edit_text, "secret123"); a.type(R.id.confirm_password_edit_text, "secret123"); a.tap(R.string.label_continue)
        val progress = a.findViewById<RegistrationProgressView>(R.id.progress_view)
        // registrationStep is private and is read by reflection; 3 is the step reached once the
        // password is accepted.
        assertEquals(3, progress.field<Int>("registrationStep"))
        // Follows the link TestSupport.mailLink builds for the new address. drain then flushes the
        // queued AsyncTask work and runs what it posted, after which the waiting text reads as
        // confirmed.
        StandIn.followLink(TestSupport.mailLink("anna@example.com"))
        drain()
        assertEquals(a.getString(R.string.generic_confirmed), a.text(R.id.waiting_confirmation_text_view))
        // The SMS code is looked up for the number in its +12025550143 form; after verifying, the
        // progress view is no longer shown.
        a.type(R.id.phone_verification_code_edit_text, TestSupport.smsCode("+12025550143")); a.tap(R.string.label_verify)
        assertFalse(progress.isShown)
        a.tap(R.string.label_continue)
        val setup = next(a)
        assertEquals(CareBeaconSetupActivity::class.java.name, setup.component!!.className)
        assertTrue(setup.getBooleanExtra("started_from_register", false))
        // The Firestore user document keyed by the app's user id must hold the entered name,
        // surname and phone.
        val user = FirebaseFirestore.getInstance().collection("users").document(AuthenticationHandler.getUserId()).get().result
        assertEquals(listOf("Anna", "Rossi", "+12025550143"), listOf("name", "surname", "phone").map { user.getString(it) })
        // beacon_code is stored as a Long. The prefs keep its decimal string and the major and
        // minor values WEUtils.getMajorAndMinor derives from it; the -1 defaults mean an unset
        // pref cannot match.
        val code = user["beacon_code"] as Long
        assertEquals(code.toString(), PrefsHandler.getStringPref(StringPref.BEACON_CODE, ""))
        assertEquals(WEUtils.getMajorAndMinor(code), PrefsHandler.getIntPref(IntPref.BEACON_MAJOR, -1) to PrefsHandler.getIntPref(IntPref.BEACON_MINOR, -1))
        assertTrue(PrefsHandler.getBoolPref(BoolPref.PHONE_VERIFIED, false))
    }

    /**
     * Creates a signed-in user through TestSupport, then logs out through the app's handler,
     * leaving an existing account with no session, and returns its uid.
     */
    private fun registeredElsewhere(): String {
        val uid = TestSupport.signedInUser()
        AuthenticationHandler.logUserOut()
        return uid
    }

    /**
     * A wrong password produces the wrong-credentials toast, and the right one loads the name into
     * prefs before the SMS step. The code is requested for +393331234567, the number
     * MainScreenTest's drawer check shows for the user TestSupport.signedInUser creates.
     */
    @Test fun loginWithSmsCode() {
        val uid = registeredElsewhere()
        val a = start(LoginActivity::class.java)
        a.type(R.id.email_edit_text, "anna@example.com"); a.type(R.id.password_edit_text, "wrong-pass"); a.tap(R.string.activity_title_login)
        assertEquals(a.getString(R.string.login_wrong_credentials), toast())
        a.type(R.id.password_edit_text, "secret123"); a.tap(R.string.activity_title_login)
        assertEquals("Anna", PrefsHandler.getStringPref(StringPref.NAME, ""))
        a.type(R.id.phone_code_edit_text, TestSupport.smsCode("+393331234567")); a.tap(R.string.label_verify)
        // After verification the session has the same uid as before logout and the phone is marked
        // verified; login hands over to MainActivity and finishes.
        assertEquals(uid, AuthenticationHandler.userId)
        assertTrue(PrefsHandler.getBoolPref(BoolPref.PHONE_VERIFIED, false))
        assertEquals(MainActivity::class.java.name, nextName(a))
        assertTrue(a.isFinishing)
    }

    /**
     * Forgot password switches to the recovery form. Sending with an empty field is refused with a
     * toast, and sending with an address shows the reset-link dialog.
     */
    @Test fun passwordRecoveryMail() {
        registeredElsewhere()
        val a = start(LoginActivity::class.java)
        a.tap(R.string.label_forgot_password)
        a.tap(R.string.generic_send)
        assertEquals(a.getString(R.string.generic_empty_fields), toast())
        a.type(R.id.recover_password_email, "anna@example.com"); a.tap(R.string.generic_send)
        assertEquals(a.getString(R.string.password_reset_link_sent), dialogText())
        // Following the reset link with newSecret1 sets the new password, and signing in with it
        // succeeds at once. Dismissing the dialog then brings back the login form with its email
        // field shown.
        StandIn.followLink(TestSupport.mailLink("anna@example.com"), "newSecret1")
        assertTrue(FirebaseAuth.getInstance().signInWithEmailAndPassword("anna@example.com", "newSecret1").isSuccessful)
        ShadowAlertDialog.getLatestAlertDialog().dismiss(); step()
        assertTrue(a.findViewById<View>(R.id.email_edit_text).isShown)
    }
}
