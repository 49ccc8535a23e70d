// Stand-in for the BeaconPlus SDK's MTCentralManager, MTPeripheral and its frame and connection handlers.
package com.melrelix.beaconplus.sdk

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import com.melrelix.beaconplus.sdk.enums.BluetoothState
import com.melrelix.beaconplus.sdk.enums.ConnectionStatus
import com.melrelix.beaconplus.sdk.enums.ConnectionStatus.*
import com.melrelix.beaconplus.sdk.exception.MTException
import com.melrelix.beaconplus.sdk.frames.IBeaconFrame
import com.melrelix.beaconplus.sdk.frames.MinewFrame
import com.melrelix.beaconplus.sdk.interfaces.*
import com.melrelix.beaconplus.sdk.scanner.BleScanner

/** Scans through the project's BleScanner; a device seen in the current scan can be connected. */
class MTCentralManager private constructor(private val context: Context) {
    private var listener: MTCentralManagerListener? = null
    private var stateListener: OnBluetoothStateChangedListener? = null
    private var serviceStarted = false
    private var scanning = false
    private val devices = LinkedHashMap<String, MTPeripheral>()
    private val seen = LinkedHashSet<String>()

    companion object {
        private var instance: MTCentralManager? = null

        @JvmStatic
        fun getInstance(context: Context?): MTCentralManager {
            val app = context!!.applicationContext
            return instance?.takeIf { it.context === app } ?: MTCentralManager(app).also { instance = it }
        }
    }

    fun startService() {
        if (serviceStarted) return
        serviceStarted = true
        context.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)) {
                    BluetoothAdapter.STATE_ON -> stateListener?.onStateChanged(BluetoothState.BluetoothStatePowerOn)
                    BluetoothAdapter.STATE_OFF -> stateListener?.onStateChanged(BluetoothState.BluetoothStatePowerOff)
                }
            }
        }, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), Context.RECEIVER_EXPORTED)
    }

    fun getBluetoothState(context: Context?): BluetoothState {
        val adapter = (context!!.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter
        return when {
            adapter == null -> BluetoothState.BluetoothStateNotSupported
            adapter.isEnabled -> BluetoothState.BluetoothStatePowerOn
            else -> BluetoothState.BluetoothStatePowerOff
        }
    }

    fun setBluetoothChangedListener(listener: OnBluetoothStateChangedListener) { stateListener = listener }

    fun setMTCentralManagerListener(listener: MTCentralManagerListener) { this.listener = listener }

    fun startScan() {
        seen.clear()
        scanning = true
        BleScanner.getInstance(context).run {
            setScanResultListener { device, _, _ -> if (scanning) found(device.address) }
            startScan()
        }
    }

    fun stopScan() {
        scanning = false
        BleScanner.getInstance(context).stopScan()
    }

    /** Every device seen in this scan so far is reported on each advertisement. */
    private fun found(mac: String) {
        devices.getOrPut(mac) { MTPeripheral(mac) }
        seen.add(mac)
        listener?.onScanedPeripheral(seen.map { devices.getValue(it) })
    }

    fun connect(peripheral: MTPeripheral, listener: ConnectionStatueListener) =
        peripheral.mMTConnectionHandler.connect(listener, peripheral.mMTFrameHandler.mac in seen)

    /** Ends the connection; its listener hears DISCONNECTED and nothing further. */
    fun disconnect(peripheral: MTPeripheral) = peripheral.mMTConnectionHandler.disconnect()
}

/** One device, kept by MAC for as long as the manager lives, with its slot memory. */
class MTPeripheral internal constructor(mac: String) {
    @JvmField val mMTFrameHandler = MTFrameHandler(mac)
    @JvmField val mMTConnectionHandler = MTConnectionHandler()
}

class MTFrameHandler internal constructor(val mac: String)

/** Statuses and results are delivered on the main looper, as a device's callbacks would arrive. */
class MTConnectionHandler internal constructor() {
    private val main = Handler(Looper.getMainLooper())
    private var listener: ConnectionStatueListener? = null
    private var connected = false

    /** The device's slots (one iBeacon slot): read again on each connection, replaced by a write. */
    val allFrames: MutableList<MinewFrame> = mutableListOf(IBeaconFrame())

    internal fun connect(l: ConnectionStatueListener, inRange: Boolean) {
        listener = l
        connected = false
        steps(l, CONNECTING, CONNECTING)
        if (!inRange) return steps(l, CONNECTFAILED, CONNECTFAILED)
        steps(l, CONNECTED, PASSWORDVALIDATING, GetPasswordListener { steps(l, SYNCHRONIZINGTIME, COMPLETED) })
    }

    private fun steps(l: ConnectionStatueListener, from: ConnectionStatus, to: ConnectionStatus, pw: GetPasswordListener? = null) {
        for (s in ConnectionStatus.values().filter { it in from..to }) main.post {
            if (listener !== l) return@post
            if (s == READINGFRAMES) allFrames.replaceAll { it.copy() }
            if (s == COMPLETED) connected = true
            l.onUpdateConnectionStatus(s, if (s == to) pw else null)
        }
    }

    fun writeSlotFrame(frame: MinewFrame, slot: Int, callback: MTCOperationCallback) {
        val l = listener
        val ok = connected && slot in allFrames.indices && allFrames[slot].frameType == frame.frameType
        if (ok) allFrames[slot] = frame.copy().also { it.curSlot = slot }
        main.post { if (listener === l) callback.onOperation(ok, if (ok) null else MTException("Slot $slot not written")) }
    }

    internal fun disconnect() {
        val l = listener ?: return
        listener = null
        connected = false
        main.post { l.onUpdateConnectionStatus(DISCONNECTED, null) }
    }
}
