/*
 * Runs beacon ranging for one beacon UUID. startBeaconScanner creates the BeaconManager once,
 * turns on scheduled scan jobs, adds a parser and binds. Binding leads to onBeaconServiceConnect,
 * which registers a range notifier and starts ranging the region. Each ranging result goes to
 * BeaconsTracker on a background thread. stopBeaconScanner stops ranging, removes the notifiers,
 * unbinds, and then resets the tracker's nearby status.
 */
package com.raltalin.beacon

import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.AsyncTask
import android.os.RemoteException
import com.raltalin.weecare.WEContext
import org.altbeacon.beacon.BeaconConsumer
import org.altbeacon.beacon.BeaconManager
import org.altbeacon.beacon.BeaconParser
import org.altbeacon.beacon.Identifier
import org.altbeacon.beacon.Region
import timber.log.Timber
import java.util.UUID

class TracingHandler : BeaconConsumer {

    /**
     * Null until the first startBeaconScanner call and never set back to null, so later starts
     * reuse the same manager and its parser.
     */
    private var beaconManager: BeaconManager? = null


    // set up the detection capability for beacons and a stop function for it
    fun startBeaconScanner() {
        // The null check means the parser is added only once, even after repeated stop and start
        // cycles.
        if (beaconManager == null) {
            val context: Context = WEContext.get()
            beaconManager = BeaconManager.getInstanceForApplication(context)
            beaconManager?.setEnableScheduledScanJobs(true)

            beaconManager?.beaconParsers?.add(BeaconParser().setBeaconLayout(I_BEACON_LAYOUT))
        }
        startScanning()
    }
    fun stopBeaconScanner() {
        stopScanning()
        BeaconsTracker.resetNearbyStatus()
    }

    override fun onBeaconServiceConnect() {
        // The tracker is called on every ranging cycle, even when the collection is empty, and
        // AsyncTask.execute runs the check off the callback thread.
        beaconManager?.addRangeNotifier { beacons, _ ->
            if (beacons.isNotEmpty()) {
                Timber.d("FOUND ${beacons.size} BEACONS:")
            }
            AsyncTask.execute { BeaconsTracker.checkDetectedBeacons(beacons) }
        }

        try {
            val identifier = Identifier.fromUuid(UUID.fromString(BeaconHandler.CARE_BEACON_UUID))
            // The null second and third identifiers act as wildcards, so every beacon with the
            // care UUID matches whatever its other two identifiers are.
            beaconManager?.startRangingBeaconsInRegion(Region(REGION_ID, identifier, null, null))
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    private fun startScanning() {
        // The isBound check keeps a second start from binding again while a binding is already
        // active.
        if (beaconManager == null || beaconManager?.isBound(this) == false) {
            Timber.d("binding beaconManager")
            beaconManager?.bind(this)
        }
        Timber.d("Started scanning")
    }

    private fun stopScanning() {
        // When nothing is bound, the method only logs.
        if (beaconManager?.isBound(this) == true) {
            Timber.d("Unbinding from beaconManager")
            // make sure to stop ranging
            val identifier = Identifier.fromUuid(UUID.fromString(BeaconHandler.CARE_BEACON_UUID))
            // The region is built with the same id and UUID as in onBeaconServiceConnect, so it
            // refers to the region that was started.
            beaconManager?.stopRangingBeaconsInRegion(Region(REGION_ID, identifier, null, null))
            // unregister all callbacks
            beaconManager?.removeAllRangeNotifiers()
            // unbind from service
            beaconManager?.unbind(this)
        }
        Timber.d("Stopped scanning")
    }

    companion object {
        // region of the carebeacon
        private const val REGION_ID = "com.raltalin.weecare.carebeacon_1"
        private const val I_BEACON_LAYOUT = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"

        // number of people around the user
        fun getPeopleAround(): Int {
            return BeaconsTracker.getPeopleAround()
        }
    }

    // BeaconConsumer contract; binding connects to the beacon service right away
    override fun getApplicationContext(): Context {
        return WEContext.application
    }

    override fun unbindService(connection: ServiceConnection) {
        Timber.d("Unbound service")
    }

    /**
     * No service is actually started; it reports success to the manager and runs the connect step
     * synchronously.
     */
    override fun bindService(intent: Intent, serviceConnection: ServiceConnection, i: Int): Boolean {
        onBeaconServiceConnect()
        return true
    }
}
