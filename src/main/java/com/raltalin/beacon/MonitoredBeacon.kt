/*
 * Keeps the signal history of one foreign beacon and turns it into an averaged distance and a
 * required safe distance. BeaconsTracker calls addDistanceToQueue once per analysis. Each call
 * smooths the latest RSSI over the last five readings, converts that mean into a distance in 0.5 m
 * steps and averages the last 20 distances into distanceAvg. getSafeDistance picks the threshold
 * from the stored distance preferences and the mask and visitor flags of both sides.
 */
package com.raltalin.beacon

import com.raltalin.weecare.preferences.PrefsHandler
import org.altbeacon.beacon.Beacon
import timber.log.Timber
import java.util.LinkedList
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

class MonitoredBeacon(val id: String, var beacon: Beacon) {
    var consideredContact = false
    /**
     * Set once at creation; BeaconsTracker measures its 15 s and 8 s contact delays from it.
     */
    var addedTime: Long = System.currentTimeMillis()
    var lastSeenTime: Long = System.currentTimeMillis()
    /**
     * The key joined with the creation time in milliseconds, so the same beacon tracked again
     * after removal gets a new value.
     */
    val roomId = "${this.id}$addedTime"
    /**
     * Read once from the first reading; later readings carry the same major and minor because the
     * pool is keyed by them.
     */
    val major: Int = this.beacon.id2.toInt()
    val minor: Int = this.beacon.id3.toInt()

    var distanceAvg = 0.0

    private var rssiQueueSize = 0
    private var distanceQueueSize = 0

    private var avgRssi = 0.0

    private val rssiAvgQueue: LinkedList<Int> = LinkedList()
    private val distanceAvgQueue: LinkedList<Double> = LinkedList()

    // ******************************************* CALCULATE DISTANCE *******************************************

    private fun addRssiToQueue() {
        // Keeps at most five readings: once five are held, the oldest is dropped before the new
        // one is added.
        if (rssiQueueSize > 4) {
            rssiQueueSize--
            rssiAvgQueue.removeFirst()
        }
        rssiAvgQueue.add(beacon.rssi)
        rssiQueueSize++
        var avgSum = 0.0
        for (i in 0..4) {
            if (i < rssiQueueSize) {
                avgSum += rssiAvgQueue[i]
            }
        }
        avgRssi = avgSum / min(rssiQueueSize, 5)
    }

    private fun getEstimatedDistance(): Double {
        val TX_REFERENCE = -62
        val N_FACTOR = 2.8
        val result = TX_REFERENCE - avgRssi
        // Log-distance model, divided by 0.5 and truncated, so results land on 0.5 m steps. For
        // example, avgRssi -76 gives 10^(14/28) ≈ 3.16, and 6.32 truncates to 6, so 3.0 m. Any
        // mean stronger than about -53.6 gives 0.0.
        val rounded = (10.0.pow(result / (N_FACTOR * 10)) / 0.5).toInt()
        return rounded * 0.5
    }

    fun addDistanceToQueue() {
        addRssiToQueue()
        val distance = getEstimatedDistance()
        // The distance list is never trimmed; it keeps every sample since creation for
        // getTotalDistanceAvg.
        distanceAvgQueue.add(distance)
        distanceQueueSize++
        var avgSum = 0.0
        // Average over the last 20 distances
        val start = if (distanceQueueSize > 19) distanceQueueSize - 20 else 0
        // The window is the last 20 samples, e.g. with 25 samples it covers indices 5 to 24. With
        // fewer samples, indices past the end are skipped and the sum is divided by the count.
        val end = if (distanceQueueSize > 19) distanceQueueSize else 20
        for (i in start until end) {
            if (i < distanceQueueSize) {
                avgSum += distanceAvgQueue[i]
            }
        }
        distanceAvg = avgSum / min(distanceQueueSize, 20)
        Timber.d("DISTANCE $major$minor: $distanceAvg")
    }

    fun getTotalDistanceAvg(): Double {
        var sumAvg = 0.0
        for (i in 0 until distanceQueueSize) {
            sumAvg += distanceAvgQueue[i]
        }
        // Mean of every sample since creation, or 0.0 before the first sample.
        return if (distanceQueueSize > 0) sumAvg / distanceQueueSize else 0.0
    }

    // ******************************************* TOOLS *******************************************

    fun getSafeDistance(): Int {
        var safeDistance: Int
        val visitorNoMaskDistance = PrefsHandler.getIntPref(
            PrefsHandler.IntPref.VISITOR_NO_MASK_DISTANCE, 1
        )
        val residentNoMaskDistance = PrefsHandler.getIntPref(
            PrefsHandler.IntPref.RESIDENT_NO_MASK_DISTANCE, 1
        )
        val visitorMaskDistance =
            PrefsHandler.getIntPref(PrefsHandler.IntPref.VISITOR_MASK_DISTANCE, 1)
        val residentMaskDistance =
            PrefsHandler.getIntPref(PrefsHandler.IntPref.RESIDENT_MASK_DISTANCE, 1)
        val visitorShouldUseMask = PrefsHandler.getBoolPref(
            PrefsHandler.BoolPref.MASK_REQUIRED_FOR_VISITORS, true
        )
        // This fallback is used only when a visitor is involved and the two sides are not both
        // masked. When visitor masks are required it is the largest of the three mask-related
        // distances, e.g. 2, 1 and 3 give 3.
        safeDistance =
            if (visitorShouldUseMask) Math.max(
                visitorMaskDistance,
                max(residentMaskDistance, residentNoMaskDistance)
            ) else visitorNoMaskDistance
        if (BeaconHandler.amIVisitor() || otherIsVisitor()) {
            if (BeaconHandler.maskIsOn && otherHasMask()) safeDistance = visitorMaskDistance
        } else {
            // Between two residents the fallback is ignored: the mask distance applies only when
            // both sides are masked.
            safeDistance = if (BeaconHandler.maskIsOn && otherHasMask()) residentMaskDistance
            else residentNoMaskDistance
        }
        return safeDistance
    }

    /**
     * Parity flags, as BeaconHandler writes them: an odd major marks a visitor and an odd minor marks a mask.
     */
    fun otherIsVisitor() = major % 2 == 1
    fun otherHasMask() = minor % 2 == 1
}
