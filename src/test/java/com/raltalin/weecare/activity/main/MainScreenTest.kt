/*
 * Checks the main screen of a user who belongs to one organisation, from a state with no site
 * entered and no beacon paired through to a paired beacon. It drives the screen through clicks,
 * through OrganisationReceiver and through local broadcasts carrying the tracker's status. It then
 * checks texts, colours and the activity each button opens. Local helpers find views by id under
 * the decor view or a given root, and open clicks a view and returns the simple class name of the
 * started activity.
 */
package com.raltalin.weecare.activity.main

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.raltalin.beacon.BeaconsTracker
import com.raltalin.weecare.R
import com.raltalin.weecare.TestSupport
import com.raltalin.weecare.network.OrganisationHandler
import com.raltalin.weecare.preferences.PrefsHandler
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.lang.ref.WeakReference
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val main = shadowOf(Looper.getMainLooper())

    @Before fun setUp() = TestSupport.reset()

    @Test fun mainScreen() {
        val uid = TestSupport.signedInUser()
        val org = TestSupport.organisation("Casa Serena")
        // Gives the user role 3 in the organisation, with no context to report back to; the drawer
        // later labels this role Visitor.
        OrganisationHandler.updateUserRoleInOrganisation(WeakReference(null), uid, org, 3)
        TestSupport.startBackgroundService()
        // setup runs the whole lifecycle from create to visible; the controller is kept so that
        // the activity can be paused and resumed at the end.
        val ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        val act = ctl.get()
        TestSupport.idle()
        fun <T : View> v(id: Int, root: View = act.window.decorView) = root.findViewById<T>(id)
        fun text(id: Int, root: View = act.window.decorView) = v<TextView>(id, root).text.toString()
        // Clicks, gives the main looper half a second for posted work, then pops the started
        // intent and returns the class name after its last dot; it throws if nothing was started.
        fun open(view: View): String {
            view.performClick(); main.idleFor(Duration.ofMillis(500))
            return shadowOf(act).nextStartedActivity.component!!.className.substringAfterLast('.')
        }
        fun color(id: Int) = act.getColor(id)
        // Outside any site, no beacon paired.
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE), listOf(R.id.layout_main_no_organisation, R.id.layout_main, R.id.device_battery).map { v<View>(it).visibility })
        // While no beacon is paired, the device row offers configuration, and its button opens
        // CareBeaconSetupActivity.
        assertEquals("Add your WeeCare device Configure", text(R.id.device_tx) + " " + text(R.id.device_btn))
        assertEquals("CareBeaconSetupActivity", open(v(R.id.device_btn)))
        assertEquals("WelcomeActivity", open(v(R.id.add_organisation_btn)))
        // The drawer: profile and the user's organisations.
        assertEquals("Anna Rossi anna@example.com +393331234567", listOf(R.id.profile_name, R.id.profile_email, R.id.profile_numbers).joinToString(" ") { text(it) })
        val row = v<RecyclerView>(R.id.user_organisation).getChildAt(0)
        assertEquals("Casa Serena Visitor", text(R.id.organisation_item_name, row) + " " + text(R.id.organisation_item_info, row))
        assertEquals("OrganisationActivity", open(row))
        // Entering the site, then the tracker's status reports.
        OrganisationReceiver().onReceive(app, Intent().putExtra("organisation_id", org))
        TestSupport.idle(); TestSupport.drain()
        assertEquals("Currently at\nCasa Serena\nPeople around\n0", text(R.id.current_situation))
        // Sends the nearby-beacons broadcast with a count, a battery level of 0 and a debug
        // string.
        fun status(near: Int, debug: String) = LocalBroadcastManager.getInstance(app).sendBroadcast(Intent(BeaconsTracker.ACTION_FILTER_NEARBY_BEACONS)
            .putExtra(BeaconsTracker.EXTRA_NEARBY_BEACONS, near).putExtra(BeaconsTracker.EXTRA_BATTERY_LEVEL, 0).putExtra(BeaconsTracker.EXTRA_NEARBY_DEBUG, debug))
        // Two people nearby turn the count text, the header background and the status bar to the
        // danger colours; the debug menu item shows the debug string unchanged.
        status(2, "131076 -> 0.5m\n"); TestSupport.idle()
        assertEquals(listOf("2\nnear you", color(R.color.colorDanger), color(R.color.colorDangerDark)),
            listOf(text(R.id.status_near), (v<View>(R.id.up_ll).background as ColorDrawable).color, act.window.statusBarColor))
        shadowOf(act).clickMenuItem(R.id.debug_window); TestSupport.idle()
        assertEquals("131076 -> 0.5m\n", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        // With zero people nearby the text reads OK and the header returns to the primary colour.
        status(0, "No devices nearby"); TestSupport.idle()
        assertEquals(listOf("OK", color(R.color.colorPrimary)), listOf(text(R.id.status_near), (v<View>(R.id.up_ll).background as ColorDrawable).color))
        // The rules panel, for a visitor: the visitor rules, and the organisation page.
        val mainLl = v<ViewGroup>(R.id.main_ll)
        // The first click adds the rules panel as the third child of main_ll. For a visitor the
        // panel lists the distances with and without a mask and links to the organisation page.
        // The second click removes it, leaving two children.
        v<View>(R.id.organisation_rules_ll).performClick(); main.idleFor(Duration.ofMillis(500))
        val panel = mainLl.getChildAt(2)
        assertEquals(" > 2 m  > 3 m", text(R.id.rule_with_mask, panel) + " " + text(R.id.rule_without_mask, panel))
        assertEquals("OrganisationActivity", open(v(R.id.rules_btn, panel)))
        v<View>(R.id.organisation_rules_ll).performClick(); main.idleFor(Duration.ofMillis(500))
        assertEquals(2, mainLl.childCount)
        // A paired beacon.
        PrefsHandler.setStringPref(PrefsHandler.StringPref.BEACON_MAC, "AC:23:3F:00:00:01")
        ctl.pause().resume()
        assertEquals("WeeCare device 100% Disconnect", listOf(R.id.device_tx, R.id.device_battery, R.id.device_btn).joinToString(" ") { text(it) })
    }
}
