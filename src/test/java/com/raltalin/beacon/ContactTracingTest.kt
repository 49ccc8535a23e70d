/*
 * Tests the beacon contact-tracing path under Robolectric. In the first test, a signed-in user
 * inside an organisation runs the library's scan job, hears built iBeacon advertisements, and
 * MainActivity shows the people around and near. The other two tests check MonitoredBeacon's
 * averages and choice of safe distance, and BeaconsTracker's codes and timing. Each test starts
 * from TestSupport.reset and an emptied tracker, and AltBeacon's singletons are dropped after each
 * test. Time passes only on the main looper's fake clock, so the idle and pump steps decide how
 * many seconds the tracker sees.
 */
package com.raltalin.beacon

import android.app.job.JobParameters
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.PersistableBundle
import android.os.SystemClock
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.raltalin.weecare.R
import com.raltalin.weecare.TestSupport
import com.raltalin.weecare.activity.main.MainActivity
import com.raltalin.weecare.commons.Organisation
import com.raltalin.weecare.network.OrganisationHandler
import com.raltalin.weecare.preferences.PrefsHandler
import com.raltalin.weecare.preferences.PrefsHandler.BoolPref
import com.raltalin.weecare.preferences.PrefsHandler.IntPref
import org.altbeacon.beacon.Beacon
import org.altbeacon.beacon.service.ScanJob
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.lang.ref.WeakReference
import java.time.Duration

/** The tracker's own classes read Robolectric's clock, so their 2, 8, 10 and 15 s rules run in fake time. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.raltalin.beacon.BeaconsTracker", "com.raltalin.beacon.MonitoredBeacon"])
class ContactTracingTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val main = shadowOf(Looper.getMainLooper())
    private val adapter get() = app.getSystemService(BluetoothManager::class.java).adapter
    private val uuid = "8541987B-B5F2-4EF1-83F4-A5AD16ABE1BE"

    @Before fun setUp() {
        TestSupport.reset()
        BeaconsTracker.monitoredBeacons.clear()
        BeaconsTracker.lastNearbyUpdateTime = 0
        // myId is private, so reflection clears it; otherwise the tracker would keep the value an
        // earlier test left.
        BeaconsTracker::class.java.getDeclaredField("myId").apply { isAccessible = true }.set(BeaconsTracker, null)
    }

    @After fun resetLibrary() {
        for (c in listOf("beacon.BeaconManager", "beacon.service.ScanJobScheduler", "beacon.service.MonitoringStatus", "bluetooth.BluetoothMedic"))
            Class.forName("org.altbeacon.$c").getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Moves fake time forward in ms/100 steps of 100 ms each, so pump(1000) is ten steps. The 20
     * ms of real sleep in each step lets work from other threads reach the looper before the next
     * step.
     */
    private fun pump(ms: Long) = repeat((ms / 100).toInt()) { main.idleFor(Duration.ofMillis(100)); Thread.sleep(20); main.idle() }

    /** One iBeacon advertisement of the care UUID, heard by every platform scan callback. */
    private fun advertise(major: Int, minor: Int, rssi: Int, mac: String) {
        // %04X gives major and minor exactly four hex digits each, so both must stay within
        // 0..65535 or the record's length no longer matches its bytes.
        val hex = "0201061AFF4C000215" + uuid.replace("-", "") + "%04X%04XC5".format(major, minor)
        val record = ScanRecord.parseFromBytes(hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray())
        val result = ScanResult(adapter.getRemoteDevice(mac), record, rssi, SystemClock.elapsedRealtimeNanos())
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.forEach { it.onScanResult(1, result) }
    }

    private fun text(act: MainActivity, id: Int) = act.findViewById<TextView>(id).text.toString()

    @Test fun contactTracing() {
        val uid = TestSupport.signedInUser()
        val org = TestSupport.organisation("Casa Serena")
        OrganisationHandler.updateUserRoleInOrganisation(WeakReference(null), uid, org, 3)
        TestSupport.startBackgroundService()
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestSupport.idle()
        // This is the same point TestSupport.organisation uses by default, so the device lies
        // inside the triangle stored as the organisation's area.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 45.4642; longitude = 9.1896 })
        TestSupport.idle()
        // The system runs the library's immediate scan job.
        val params = JobParameters(null, null, 208352939, PersistableBundle(), null, null, 0, false, false, false, null, null, null)
        val job = Robolectric.buildService(ScanJob::class.java).create().get()
        job.onStartJob(params)
        // Waits for up to 50 pumps of 100 ms for the job to register its scan callbacks, because
        // advertise reaches only callbacks that are already registered.
        repeat(50) { if (shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isEmpty()) pump(100) }
        val major = PrefsHandler.getIntPref(IntPref.BEACON_MAJOR, 0)
        val minor = PrefsHandler.getIntPref(IntPref.BEACON_MINOR, 0)
        // Each round moves one second of fake time, so the tracker sees about 20 s in all.
        repeat(20) {
            advertise(major + 1, minor, -60, "00:11:22:33:44:01") // the user's own beacon, visitor flag set
            advertise(20, 40, -75, "00:11:22:33:44:02") // a resident without mask at 2.5 m
            advertise(31, 60, -85, "00:11:22:33:44:03") // a visitor at 6.5 m
            Thread.sleep(200)
            pump(1000)
            // After thirteen rounds both neighbours already count as people around, but
            // status_near still reads OK; only by the end of the loop does one of them count as
            // near.
            if (it == 12) assertEquals("People around\n2 OK", text(act, R.id.current_situation).substringAfter("Serena\n") + " " + text(act, R.id.status_near))
        }
        assertEquals("Currently at\nCasa Serena\nPeople around\n2", text(act, R.id.current_situation))
        assertEquals("1\nnear you", text(act, R.id.status_near))
        job.onStopJob(params)
    }

    private fun beacon(major: Int, minor: Int, rssi: Int) =
        Beacon.Builder().setId1(uuid).setId2("$major").setId3("$minor").setRssi(rssi).build()

    @Test fun monitoredBeaconRules() {
        val b = MonitoredBeacon("2040", beacon(20, 40, -70))
        repeat(20) { b.addDistanceToQueue() }
        // Twenty readings at -70 dBm give a steady average of 1.5.
        assertEquals(1.5, b.distanceAvg, 0.0)
        b.beacon = beacon(20, 40, -80)
        repeat(5) { b.addDistanceToQueue() }
        assertEquals(1.875, b.distanceAvg, 1e-9)
        // After five readings at -80 dBm the two averages disagree, 1.875 against 1.8, so
        // distanceAvg and getTotalDistanceAvg weigh the samples differently.
        assertEquals(1.8, b.getTotalDistanceAvg(), 1e-9)
        PrefsHandler.saveOrganisationRules(Organisation().apply {
            rulesResident.distWithMask = 1; rulesResident.distWithoutMask = 4; rulesVisitor.distWithMask = 2; rulesVisitor.distWithoutMask = 5 })
        fun safe(role: Organisation.Role, mask: Boolean, major: Int, minor: Int): Int {
            PrefsHandler.setIntPref(IntPref.ROLE_IN_ORGANISATION, Organisation.getIdByRole(role))
            BeaconHandler.maskIsOn = mask
            return MonitoredBeacon("x", beacon(major, minor, -70)).getSafeDistance()
        }
        // In these seven cases the visitor distances (5 and 2) apply when either side is a
        // visitor, by own role or by an odd major. The with-mask distance applies only when the
        // user's mask is on and the other beacon's minor is odd. For example, an administrator
        // with a mask next to 20,40 still gets 4.
        assertEquals(listOf(4, 1, 4, 5, 2, 5, 2), listOf(
            safe(Organisation.Role.RESIDENT, false, 20, 41), safe(Organisation.Role.RESIDENT, true, 20, 41),
            safe(Organisation.Role.ADMINISTRATOR, true, 20, 40), safe(Organisation.Role.RESIDENT, false, 21, 40),
            safe(Organisation.Role.RESIDENT, true, 21, 41), safe(Organisation.Role.VISITOR, true, 20, 40),
            safe(Organisation.Role.VISITOR, true, 20, 41)))
        PrefsHandler.setBoolPref(BoolPref.MASK_REQUIRED_FOR_VISITORS, true)
        // With MASK_REQUIRED_FOR_VISITORS set, a maskless visitor next to 20,40 gets 4, the
        // resident distance without a mask, in place of a visitor distance.
        assertEquals(4, safe(Organisation.Role.VISITOR, false, 20, 40))
    }

    @Test fun beaconsTrackerRules() {
        // The major fills the upper 16 bits: 2 × 65536 + 4 = 131076, and 65534 × 65536 + 2 =
        // 4294836226.
        assertEquals(131076L, BeaconsTracker.getBeaconCode(2, 4))
        assertEquals(4294836226L, BeaconsTracker.getBeaconCode(65534, 2))
        PrefsHandler.saveOrganisationRules(Organisation("Casa", Organisation.Role.RESIDENT).apply { rulesResident.distWithoutMask = 2 })
        var near = -1
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) { near = i.getIntExtra(BeaconsTracker.EXTRA_NEARBY_BEACONS, -1) }
        }, IntentFilter(BeaconsTracker.ACTION_FILTER_NEARBY_BEACONS))
        fun see(vararg beacons: Beacon): Int {
            // Fake time moves just over 2 s before each check, past the tracker's 2 s step, so
            // every call can send a fresh nearby count.
            main.idleFor(Duration.ofMillis(2100))
            BeaconsTracker.checkDetectedBeacons(beacons.toList())
            TestSupport.drain()
            return near
        }
        val close = beacon(20, 40, -60)
        // Only close is counted, so the beacons with a zero major or a zero minor stay out of
        // people around.
        see(close, beacon(0, 40, -60), beacon(22, 0, -60))
        assertEquals(1, TracingHandler.getPeopleAround())
        // Checked every 2.1 s, a close beacon first counts as near on the eighth call after the
        // first sighting, about 16.8 s on.
        assertEquals(listOf(0, 0, 0, 0, 0, 0, 0, 1), (1..8).map { see(close) })
        // Once the beacon is far, near stays at 1 for four calls and drops to 0 on the fifth,
        // about 10.5 s later.
        assertEquals(listOf(1, 1, 1, 1, 0), (1..5).map { see(beacon(20, 40, -95)) })
        // With no beacons at all, people around likewise holds for four calls and reaches 0 on the
        // fifth.
        assertEquals(listOf(1, 1, 1, 1, 0), (1..5).map { see(); TracingHandler.getPeopleAround() })
    }
}
