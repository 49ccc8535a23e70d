/*
 * Tests the ways into an organisation. The searching tests cover nearby results by location,
 * search by name, offline and empty searches and coordinates with negative values, through to
 * asking to join. The creation test runs the wizard and checks the stored name, area, centre,
 * geohash and rules in Firestore. MilanGeocoder replaces the platform geocoder in the tests that
 * look up an address, answering from the address text alone and throwing while StandIn.offline is
 * set. Screens are chained by starting each one from the intent the previous one launched, with
 * TestSupport.idle() after actions so queued work finishes before the asserts.
 */
package com.raltalin.weecare.activity.organisation

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.StandIn
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.GeoPoint
import com.raltalin.weecare.R
import com.raltalin.weecare.TestSupport
import com.raltalin.weecare.activity.main.MainActivity
import com.raltalin.weecare.activity.main.WelcomeActivity
import com.raltalin.weecare.commons.Organisation
import com.raltalin.weecare.utility.GeoHash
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import java.io.IOException
import java.time.Duration
import java.util.Locale

/** The platform geocoder (a network service): an address with a house number is a street in Milan, one without is the town (no street or postal code); no network, no answer. */
@Implements(Geocoder::class)
class MilanGeocoder {
    /**
     * Returns a single Milan address for any name and ignores max.
     */
    @Implementation fun getFromLocationName(name: String, max: Int): List<Address> {
        // While offline, every lookup throws, which the map-step test expects to appear as the
        // address error.
        if (StandIn.offline) throw IOException("Service not Available")
        return listOf(Address(Locale.ITALY).apply {
            latitude = 45.49; longitude = 9.24; locality = "Milano"; setAddressLine(0, name)
            // A digit anywhere marks a street address: "Via Roma 10, Milano" gets a postal code
            // and a street, while "Milano" stays a town with neither.
            if (name.any { it.isDigit() }) { postalCode = "20121"; thoroughfare = "Via Roma" }
        })
    }
}

@RunWith(RobolectricTestRunner::class)
class OrganisationSearchCreateTest {
    /**
     * Read on each use, so it is the application of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val db get() = FirebaseFirestore.getInstance()

    @Before fun setUp() = TestSupport.reset()

    /**
     * Builds whichever activity class the intent names, runs it up to resumed and drains pending
     * work.
     */
    private fun start(i: Intent) = Robolectric.buildActivity(Class.forName(i.component!!.className).asSubclass(Activity::class.java), i)
        .setup().get().also { TestSupport.idle() }
    /**
     * The intent most recently started from a; it is returned without being started.
     */
    private fun next(a: Activity) = shadowOf(a).nextStartedActivity
    private fun click(a: Activity, id: Int) { a.findViewById<View>(id).performClick(); TestSupport.idle() }
    /**
     * Clicks the first view in the window showing the given string resource; index 0 throws if
     * there is none.
     */
    private fun clickText(a: Activity, res: Int) = ArrayList<View>().also {
        a.window.decorView.findViewsWithText(it, a.getString(res), View.FIND_VIEWS_WITH_TEXT) }[0].performClick()
    /**
     * Measures and lays out the list at 720×1280 so RecyclerView attaches rows for its current
     * data; the rows are read from its children.
     */
    private fun rows(a: Activity) = a.findViewById<RecyclerView>(R.id.organisation_rv).run {
        measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
        layout(0, 0, 720, 1280)
        (0 until childCount).map { getChildAt(it) }
    }
    private fun names(a: Activity) = rows(a).map { it.findViewById<TextView>(R.id.organisation_item_name).text.toString() }
    private fun type(a: Activity, id: Int, text: String) { a.findViewById<EditText>(id).setText(text); TestSupport.idle() }

    @Test fun searchByNameAndNearbyThenAskToJoin() {
        // The first signed-in user creates the organisations; Bea, signed in later, joins Villa
        // Serena with role 3.
        TestSupport.signedInUser()
        val serena = TestSupport.organisation("Villa Serena")
        TestSupport.organisation("Casa Verde", 45.4655, 9.1875)
        TestSupport.organisation("Villa Rosa", 41.9028, 12.4964)
        TestSupport.signedInUser("bea@example.com", "+393337654321", "Bea", "Bianchi")
        TestSupport.join(serena, 3)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        TestSupport.startBackgroundService()
        val main = start(Intent(app, MainActivity::class.java))
        click(main, R.id.new_organisation)
        val welcome = start(next(main))
        clickText(welcome, R.string.label_search)
        val list = start(next(welcome))
        // The reported position is a few hundred metres from Casa Verde and far from Villa Rosa's
        // coordinates.
        shadowOf(app.getSystemService(LocationManager::class.java))
            .simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 45.465; longitude = 9.189 })
        TestSupport.idle()
        // Before any text is typed, the list holds only the nearby organisation.
        assertEquals(listOf("Casa Verde"), names(list))
        type(list, R.id.search_organisation_value, "Vil")
        // "Vil" matches only Villa Rosa, because Villa Serena, which Bea has already joined, is
        // not offered.
        assertEquals(listOf("Villa Rosa"), names(list))

        rows(list)[0].performClick()
        var o = start(next(list))
        val ask = o.findViewById<TextView>(R.id.remove_btn)
        // Bea is not a member of the chosen organisation, so its page offers to join.
        assertEquals(app.getString(R.string.request_join), ask.text.toString())
        ask.performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); TestSupport.idle()
        assertTrue(o.isFinishing)
        rows(list)[0].performClick()
        o = start(next(list))
        // Reopened, the page shows the request as pending.
        assertEquals(app.getString(R.string.request_pending), o.findViewById<TextView>(R.id.remove_btn).text.toString())
        assertFalse(o.findViewById<View>(R.id.remove_btn).isClickable)
    }

    @Test @Config(shadows = [MilanGeocoder::class]) fun createOrganisationInFourSteps() {
        val bea = TestSupport.signedInUser()
        val welcome = start(Intent(app, WelcomeActivity::class.java))
        clickText(welcome, R.string.label_create)
        // The controller is kept so the wizard can be paused and resumed later.
        val wizard = Robolectric.buildActivity(NewOrganisationActivity::class.java, next(welcome)).setup()
        val a = wizard.get()
        // The address contains a digit, so MilanGeocoder answers with a street address.
        type(a, R.id.name_value, "Villa Serena"); type(a, R.id.address_value, "Via Roma 10, Milano"); type(a, R.id.phone_value, "021234567")
        click(a, R.id.step1_btn)
        var map: GoogleMap? = null
        // Captures the map once it is ready, so long clicks and markers can be driven directly.
        a.findViewById<MapView>(R.id.map).getMapAsync { map = it }; TestSupport.idle()
        wizard.pause().resume(); TestSupport.idle()
        assertEquals(1, map!!.markers.size) // the address, once: a resume doesn't set the map up again
        click(a, R.id.edit_btn)
        val area = listOf(LatLng(45.465, 9.188), LatLng(45.465, 9.191), LatLng(45.463, 9.191), LatLng(45.463, 9.188))
        // Each long click adds one corner of a four-point area.
        area.forEach { map!!.longClickListener!!.onMapLongClick(it) }
        click(a, R.id.done)
        click(a, R.id.continue_btn)
        // Resident sliders: positions 1 and 3 become stored distances 2 and 4.
        a.findViewById<SeekBar>(R.id.seek_bar_1).progress = 1
        a.findViewById<SeekBar>(R.id.seek_bar_2).progress = 3
        click(a, R.id.save_resident_btn)
        // Visitor sliders: position 2 becomes distWithMask 3. The 4 is dropped later, because the
        // mask ends up required and distWithoutMask is stored as 0.
        a.findViewById<SeekBar>(R.id.seek_bar_3).progress = 2
        a.findViewById<SeekBar>(R.id.seek_bar_4).progress = 4
        click(a, R.id.switch_required_mask); click(a, R.id.switch_required_mask) // mask on, then off again
        // Going back and forward again with the mask switch off keeps the no-mask slider at 4.
        a.onBackPressed(); TestSupport.idle(); click(a, R.id.save_resident_btn)
        assertEquals(4, a.findViewById<SeekBar>(R.id.seek_bar_4).progress)
        // Turns the mask requirement on, then goes back and forward once more.
        click(a, R.id.switch_required_mask)
        a.onBackPressed(); TestSupport.idle(); click(a, R.id.save_resident_btn)
        assertFalse(a.findViewById<SeekBar>(R.id.seek_bar_4).isEnabled) // the step opens with the mask required
        click(a, R.id.save_visitor_btn)
        click(a, R.id.completed_btn)
        // One second of main-looper time lets the finished wizard start the edit screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val edit = next(a)
        assertEquals(EditOrganisationActivity::class.java.name, edit.component!!.className)
        val residents = start(edit).also { click(it, R.id.resident_ll) }.let { start(next(it)) }
        // The only resident listed is the signed-in creator.
        assertEquals(listOf("Anna Rossi"), residents.findViewById<RecyclerView>(R.id.rv_members).children.map { it.findViewById<TextView>(R.id.member_name).text.toString() }.toList())

        // The creator's single membership entry links to the new organisation.
        val entry = db.collection("users/$bea/user_organisations").get().result.single()
        // Opened without an id, the new organisation's page checks in with its administrator role.
        TestSupport.startBackgroundService()
        start(edit).also { click(it, R.id.btn_check_in) }
        // Checking in makes the new organisation the user's current one, with the administrator
        // role.
        assertEquals(listOf(entry["org_id"], Organisation.Role.ADMINISTRATOR), Organisation.getUserInstance().run { listOf(id, role) })
        // Stored as role 0, the administrator id.
        assertEquals(0L, entry["role"])
        val o = db.collection("organisations").document(entry["org_id"] as String).get().result
        assertEquals("Villa Serena", o["name"])
        // The area is stored as GeoPoints in the order the corners were clicked.
        assertEquals(area.map { GeoPoint(it.latitude, it.longitude) }, o["area"])
        val p = o["position"] as GeoPoint
        // The position is the centre of the four corners: latitude (45.465 + 45.463) / 2 = 45.464
        // and longitude (9.188 + 9.191) / 2 = 9.1895.
        assertEquals(45.464, p.latitude, 1e-9); assertEquals(9.1895, p.longitude, 1e-9)
        // The geohash is derived from that centre.
        assertEquals(GeoHash.fromCoordinates(45.464, 9.1895).toString(), o["geohash"])
        // Residents: positions 1 and 3 are stored as 2 and 4, with the mask not required.
        // Visitors: position 2 is stored as 3, with the mask required and distWithoutMask 0.
        assertEquals(mapOf("maskRequired" to false, "distWithMask" to 2L, "distWithoutMask" to 4L), o["residentsRules"])
        assertEquals(mapOf("maskRequired" to true, "distWithMask" to 3L, "distWithoutMask" to 0L), o["visitorsRules"])
    }

    @Test @Config(shadows = [MilanGeocoder::class]) fun mapStepWithoutNetworkThenWithTheTownOnly() {
        TestSupport.signedInUser()
        val a = start(Intent(app, NewOrganisationActivity::class.java))
        type(a, R.id.name_value, "Villa Serena"); type(a, R.id.address_value, "Milano"); type(a, R.id.phone_value, "021234567")
        // While offline, the geocoder throws, and the step shows the address error dialog.
        StandIn.offline = true
        click(a, R.id.step1_btn)
        assertEquals(app.getString(R.string.error_address), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        StandIn.offline = false
        // Online, "Milano" has no digit and yields a town-only address, yet the map step still
        // opens with its edit button enabled.
        click(a, R.id.step1_btn)
        assertTrue(a.findViewById<View>(R.id.edit_btn).isEnabled)
    }

    @Test fun searchResultsParseWestAndSouthOfGreenwich() {
        TestSupport.signedInUser()
        // A negative latitude and longitude check that the signs survive when search results are
        // parsed.
        val id = TestSupport.organisation("Hogar Sur", -34.6037, -58.3816)
        val list = start(Intent(app, OrganisationListActivity::class.java))
        fun waiting() = list.findViewById<View>(R.id.wait_ll).visibility == View.VISIBLE
        // A search that fails (no network) and a search with an empty field leave no wait overlay.
        StandIn.offline = true
        // Typing while offline runs a search that fails, and it must not leave the overlay up.
        type(list, R.id.search_organisation_value, "Hog")
        assertFalse(waiting())
        StandIn.offline = false
        type(list, R.id.search_organisation_value, "")
        click(list, R.id.search_organisation_image)
        assertFalse(waiting())
        type(list, R.id.search_organisation_value, "Hog")
        assertEquals(listOf("Hogar Sur"), names(list))
        rows(list)[0].performClick()
        // Clicking a result sets the current organisation instance from the search data.
        val found = Organisation.getInstance()
        val stored = db.collection("organisations").document(id).get().result
        assertEquals(id, found.id)
        assertEquals(LatLng(-34.6037, -58.3816), found.position)
        assertEquals((stored["area"] as List<*>).map { (it as GeoPoint).run { LatLng(latitude, longitude) } }, found.area)
        // The visitor rules arrive as the Ints 2 and 3.
        assertEquals(listOf(2, 3), listOf(found.rulesVisitor.distWithMask, found.rulesVisitor.distWithoutMask))
    }
}
