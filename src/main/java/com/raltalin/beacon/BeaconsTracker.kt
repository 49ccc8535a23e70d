/*
 * Tracks other people's beacons seen in scans and reports how many are close enough to count as
 * contacts. Scan results enter through checkDetectedBeacons, which records each foreign beacon in
 * monitoredBeacons. At most once per throttle interval, analyzeBeaconPool drops stale entries and
 * updates each beacon's averaged distance and contact flag. sendStatusUpdateBroadcast then counts
 * contacts on a background task and sends that count, the battery level and a debug text as a
 * local broadcast. lastNearbyUpdateTime is set when a broadcast is sent and is the clock for that
 * throttle.
 */
package com.raltalin.beacon

import android.content.Intent
import android.os.AsyncTask
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.raltalin.weecare.WEContext
import com.raltalin.weecare.preferences.PrefsHandler
import org.altbeacon.beacon.Beacon
import timber.log.Timber
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.roundToInt

object BeaconsTracker {
    const val EXTRA_NEARBY_BEACONS: String = "extra_nearby_beacons"
    const val EXTRA_BATTERY_LEVEL: String = "extra_battery_level"
    const val EXTRA_NEARBY_DEBUG: String = "extra_nearby_debug"
    const val ACTION_FILTER_NEARBY_BEACONS: String = "action_nearby_beacons"

    private const val MINIMUM_UPDATE_INTERVAL: Int = 2000 // ms
    /**
     * An entry must be tracked longer than this before it can first count as a contact.
     */
    private const val DELAY_START_MONITORING: Int = 15000 // ms
    /**
     * A far beacon tracked longer than this loses its contact flag as soon as its average reaches
     * the safe distance.
     */
    private const val DELAY_STOP_MONITORING: Int = 8000 // ms
    /**
     * Beacons not seen for longer than this are dropped from the pool at the next analysis.
     */
    private const val DELAY_LOST_MONITORED: Int = 10000 // ms

    // Changed by scan callbacks while the status broadcast reads it on another thread.
    internal val monitoredBeacons: ConcurrentHashMap<String, MonitoredBeacon> = ConcurrentHashMap()
    /**
     * Scratch list for keys found stale during one analyzeBeaconPool pass; it is emptied at the
     * end of each pass.
     */
    private var keysToRemove: ArrayList<String> = ArrayList()

    internal var lastNearbyUpdateTime = System.currentTimeMillis()

    /**
     * Own beacon key "major-minor", read from preferences on the first scan and then kept for the
     * lifetime of the object.
     */
    private var myId: String? = null
    private var userRole: Int = -1
    /**
     * Own stored code, refreshed while each debug text is built and compared in
     * getNearbyDebugString.
     */
    internal var myBeaconCode: String? = null

    // ******************************************* SCAN BEACONS *******************************************

    internal fun checkDetectedBeacons(beacons: Collection<Beacon>) {
        if (myId == null) {
            myId = "${PrefsHandler.getIntPref(PrefsHandler.IntPref.BEACON_MAJOR, 0)}-${PrefsHandler.getIntPref(PrefsHandler.IntPref.BEACON_MINOR, 0)}"
        }
        beacons.forEach { beacon ->
            val id = beacon.id1.toString()
            val major = beacon.id2.toInt()
            val minor = beacon.id3.toInt()
            // Beacons with a zero major or minor are not tracked, though they are still logged
            // below.
            if (!(major == 0 || minor == 0)) {
                // Key is major and minor joined as decimal text with a dash, e.g. major 12 and
                // minor 3 give "12-3", so major 1 and minor 23 give another key.
                val beaconId = "${beacon.id2}-${beacon.id3}"
                // The own beacon is matched without its visitor and mask flags (the low bits).
                if ("${major - major % 2}-${minor - minor % 2}" != myId) {
                    // A known beacon keeps its addedTime and distance history; only its latest
                    // reading and last-seen time change.
                    if (monitoredBeacons.containsKey(beaconId)) {
                        monitoredBeacons[beaconId]?.beacon = beacon
                        monitoredBeacons[beaconId]?.lastSeenTime = System.currentTimeMillis()
                    } else {
                        monitoredBeacons[beaconId] = MonitoredBeacon(beaconId, beacon)
                    }
                }
            }
            Timber.d("DETECTED BEACON:\nUUID ${id.substring(0, 6)}\nMAJOR $major\nMINOR $minor")
        }
        // Analysis and broadcast run only when more than 2 s have passed since the last broadcast,
        // whatever the scan rate.
        if (System.currentTimeMillis() - lastNearbyUpdateTime > MINIMUM_UPDATE_INTERVAL)
            analyzeBeaconPool()
    }

    private fun analyzeBeaconPool() {
        userRole = PrefsHandler.getIntPref(PrefsHandler.IntPref.ROLE_IN_ORGANISATION, -1)
        monitoredBeacons.values.forEach {
            if (System.currentTimeMillis() - it.lastSeenTime > DELAY_LOST_MONITORED) {
                keysToRemove.add(it.id)
            } else {
                it.addDistanceToQueue()
                // Contact needs the averaged distance below the safe distance and an entry age
                // over 15 s. Age counts from addedTime, not from when the beacon came close, so a
                // beacon added 20 s ago that first comes close becomes a contact at once.
                if (it.distanceAvg < it.getSafeDistance()) {
                    if (System.currentTimeMillis() - it.addedTime > DELAY_START_MONITORING && !it.consideredContact) {
                        it.consideredContact = true
                    }
                } else {
                    // Between 8 and 15 s of age a far beacon clears its flag, while a close one
                    // keeps whatever flag it had.
                    if (System.currentTimeMillis() - it.addedTime > DELAY_STOP_MONITORING) {
                        it.consideredContact = false
                    }
                }
            }
        }
        // Stale keys are removed after the loop over values rather than inside it.
        keysToRemove.forEach { monitoredBeacons.remove(it) }
        keysToRemove.clear()
        sendStatusUpdateBroadcast()
    }

    internal fun getPeopleAround() = monitoredBeacons.size

    internal fun resetNearbyStatus() {
        // Blocks the calling thread for 5 s before it clears the pool and broadcasts zero
        // contacts.
        Thread.sleep(5000)
        monitoredBeacons.clear()
        sendStatusUpdateBroadcast()
    }

    private fun sendStatusUpdateBroadcast() {
        AsyncTask.execute {
            val peopleAround = monitoredBeacons.size
            var peopleNear = 0
            // Only beacons flagged as contacts are sent; peopleAround just decides whether debug
            // lines are built.
            monitoredBeacons.values.forEach { if (it.consideredContact) peopleNear++ }
            // Reports 0 when no beacon MAC is stored, otherwise the level the beacon last reported.
            val batteryLevel =
                if (PrefsHandler.getStringPref(PrefsHandler.StringPref.BEACON_MAC, "").isEmpty()) 0
                else PrefsHandler.getIntPref(PrefsHandler.IntPref.LAST_BATTERY_LEVEL, 0)
            var nearbyDebugInfo = ""
            if (peopleAround > 0) {
                monitoredBeacons.values.forEach {
                    // TAKES EVEN NUMBERS FOR BEACON CODE COMPARING
                    val major = it.major - it.major % 2
                    val minor = it.minor - it.minor % 2
                    val beaconCode = getBeaconCode(major, minor).toString()
                    myBeaconCode = PrefsHandler.getStringPref(PrefsHandler.StringPref.BEACON_CODE, "")
                    nearbyDebugInfo += getNearbyDebugString(beaconCode, it)
                }
            } else nearbyDebugInfo = "No devices nearby"
            val localIntent = Intent(ACTION_FILTER_NEARBY_BEACONS)
            localIntent.putExtra(EXTRA_NEARBY_BEACONS, peopleNear)
            localIntent.putExtra(EXTRA_BATTERY_LEVEL, batteryLevel)
            localIntent.putExtra(EXTRA_NEARBY_DEBUG, nearbyDebugInfo)
            LocalBroadcastManager.getInstance(WEContext.get()).sendBroadcast(localIntent)
            // Stamped when the background task runs, so the 2 s throttle counts from the last
            // broadcast sent.
            lastNearbyUpdateTime = System.currentTimeMillis()
        }
    }

    internal fun getNearbyDebugString(beaconCode: String, beacon: MonitoredBeacon) : String {
        var other = beaconCode
        // A code equal to the own stored code, or to one of a fixed list of codes, is replaced by
        // a fixed label; any other code is shown as its number.
        if (other == myBeaconCode) other = "ITSME!"
        else if (other == "332412114") other = "QUINTO"
        else if (other == "2613743352" || other == "1727301452") other = "BRIONY"
        else if (other == "665344256") other = "QUINTS"
        else if (other == "655374") other = "ZEDDTH"
        else if (other == "80877102") other = "ZEDOK!"
        else if (other == "677705502") other = "ZEDOK2"
        else if (other == "1003500690") other = "TOBIAS"
        else if (other == "21234754") other = "YANDTH"
        else if (other == "3650412152") other = "YANNIK"
        // Rounds the average distance to two decimals, e.g. 1.234 becomes 123.4, then 123, then
        // 1.23 m.
        return "$other -> ${(beacon.distanceAvg*100).roundToInt()/100.0}m\n"
    }

    /**
     * Puts major into the upper bits and minor into the low 16 bits of a Long, e.g. major 2 and
     * minor 4 give 2 × 65536 + 4 = 131076; using Long keeps large majors from overflowing.
     */
    internal fun getBeaconCode(major: Int, minor: Int) = ((major.toLong() shl 16) + minor.toLong())
}
