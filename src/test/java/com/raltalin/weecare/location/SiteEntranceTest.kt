/*
 * Tests the geofencing that detects arrival at an organisation's site. Each simulated move lets
 * the geofence receiver enqueue work, and the test then runs that work by hand in
 * GeoFenceTransitionsJobIntentService. Entering a site stores the organisation id, role and rules
 * in preferences and writes an entrance document, and leaving clears the stored organisation. The
 * greeting is a dialog while MainActivity is resumed and a notification while it is paused, and
 * where two sites overlap the notification offers one action per site. A second test checks the
 * geofence radius against the organisation's area.
 */
package com.raltalin.weecare.location

import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import androidx.core.app.JobIntentService
import com.google.android.gms.location.GeofencingEvent
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.raltalin.weecare.TestSupport
import com.raltalin.weecare.activity.main.MainActivity
import com.raltalin.weecare.commons.Organisation
import com.raltalin.weecare.preferences.PrefsHandler
import com.raltalin.weecare.preferences.PrefsHandler.IntPref
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class SiteEntranceTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        TestSupport.reset()
        // JobIntentService keeps its enqueuer, and so an earlier test's JobScheduler, per class
        (JobIntentService::class.java.getDeclaredField("sClassWorkEnqueuer").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        TestSupport.signedInUser()
    }

    /** Moves the phone; the system then runs the work the geofence receiver enqueued (returned). */
    private fun moveTo(lat: Double, lon: Double): Intent? {
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; time = System.currentTimeMillis() })
        TestSupport.idle()
        val js = app.getSystemService(JobScheduler::class.java)
        // No pending job 1 means the move caused no transition, so null is returned.
        if (js.getPendingJob(1) == null) return null
        // The scheduled job is cancelled and its work is run directly below instead.
        js.cancel(1)
        // The work is the last broadcast aimed at GeoFenceBroadcastReceiver; clearing the list
        // stops a later move from picking up this one again.
        val work = shadowOf(app).broadcastIntents.last { it.component?.className == GeoFenceBroadcastReceiver::class.java.name }
        shadowOf(app).clearBroadcastIntents()
        val job = Robolectric.buildService(GeoFenceTransitionsJobIntentService::class.java).create().get()
        // onHandleWork is protected, so it is called through reflection.
        GeoFenceTransitionsJobIntentService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java)
            .apply { isAccessible = true }.invoke(job, work)
        TestSupport.idle()
        return work
    }

    /**
     * Checks the stored organisation id, the role id and a resident mask distance of 1, then
     * counts the organisation's entrance documents.
     */
    private fun assertEntered(id: String, role: Int, entrances: Int) {
        assertEquals(listOf(id, role, 1), listOf(PrefsHandler.getStringPref(PrefsHandler.StringPref.ORGANISATION_ID, ""),
            PrefsHandler.getIntPref(IntPref.ROLE_IN_ORGANISATION, -1), PrefsHandler.getIntPref(IntPref.RESIDENT_MASK_DISTANCE, -1)))
        assertEquals(entrances, Firebase.firestore.collection("entrances").whereEqualTo("org_id", id).get().result.count())
    }

    /**
     * The welcome notification, posted with id 0.
     */
    private fun welcome() = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(0)

    @Test fun enterAndLeaveSites() {
        val casa = TestSupport.organisation("Casa Serena", 45.0, 9.0)
        val villa = TestSupport.organisation("Villa Rosa", 45.0, 9.002)
        TestSupport.join(casa, 3)
        TestSupport.startBackgroundService().startCommand(0, 2) // a second start of the running service
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        TestSupport.idle()
        moveTo(45.0, 9.0)
        // With MainActivity resumed, the welcome is a dialog titled with the organisation's name.
        assertEquals("Welcome to Casa Serena", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        // Role 3 comes from the join, and this is the first entrance.
        assertEntered(casa, 3, 1)
        moveTo(45.1, 9.0)
        // Leaving clears the current organisation and its rule preferences.
        assertEquals("" to -1, Organisation.getUserInstance().id to PrefsHandler.getIntPref(IntPref.RESIDENT_MASK_DISTANCE, -1))
        // While paused, the app greets by notification instead of a dialog.
        main.pause()
        moveTo(45.0, 9.0)
        assertEquals("Welcome to Casa Serena", welcome().extras.getString(Notification.EXTRA_TEXT))
        assertEntered(casa, 3, 2)
        moveTo(45.1, 9.0)
        // Longitude 9.001 lies between the sites at 9.0 and 9.002, so both geofences are entered
        // together.
        moveTo(45.0, 9.001)
        val choices = welcome().actions.associateBy { it.title.toString() }
        assertEquals(setOf("Casa Serena", "Villa Rosa"), choices.keys)
        // Picking Villa Rosa's action enters it with role 0, the administrator id, and records a
        // first entrance there.
        choices.getValue("Villa Rosa").actionIntent.send(); TestSupport.idle()
        assertEntered(villa, 0, 1)
    }

    @Test fun siteRadiusIsFarthestAreaPointPlus50m() {
        val org = TestSupport.organisation("Casa Serena", 45.0, 9.0)
        // The expected 118.1 m is the farthest corner, 68.1 m, plus 50 m, checked to within 0.1 m.
        TestSupport.startBackgroundService()
        // area corners 68.1 m (NE, NW) and 55.6 m (S) from the centre
        assertEquals(118.1f, GeofencingEvent.fromIntent(moveTo(45.0, 9.0)!!).triggeringGeofences.single { it.requestId == org }.radius, 0.1f)
    }
}
