/*
 * Finds, connects to and rewrites one iBeacon through the beacon SDK's central manager. start
 * checks BLE support, the Bluetooth state and the coarse location permission, then creates the
 * manager and its scan listener. setupBeacon, resetBeacon and setMaskOnIfConnected store a target
 * MAC and start a scan; a matching peripheral stops the scan and is connected with a status
 * listener from getListener. On COMPLETED, setIBeaconSlots writes the frame, reports to the weakly
 * held listener and disconnects, while failures loop back through retryConnection. The object's
 * mutable fields (listener, macAddress, disconnecting, maskIsOn, attemptNumber) are shared by all
 * these calls.
 */
package com.raltalin.beacon

import android.Manifest
import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.melrelix.beaconplus.sdk.MTCentralManager
import com.melrelix.beaconplus.sdk.MTPeripheral
import com.melrelix.beaconplus.sdk.enums.BluetoothState
import com.melrelix.beaconplus.sdk.enums.ConnectionStatus
import com.melrelix.beaconplus.sdk.enums.FrameType
import com.melrelix.beaconplus.sdk.exception.MTException
import com.melrelix.beaconplus.sdk.frames.IBeaconFrame
import com.melrelix.beaconplus.sdk.frames.MinewFrame
import com.melrelix.beaconplus.sdk.interfaces.ConnectionStatueListener
import com.melrelix.beaconplus.sdk.interfaces.GetPasswordListener
import com.melrelix.beaconplus.sdk.interfaces.MTCOperationCallback
import com.melrelix.beaconplus.sdk.interfaces.MTCentralManagerListener
import com.raltalin.weecare.preferences.PrefsHandler
import java.lang.ref.WeakReference
import java.util.Locale
import timber.log.Timber

object BeaconHandler {

    /**
     * Held weakly so this process-wide object does not keep the caller reachable; once it is
     * collected, results are silently dropped.
     */
    private var listener: WeakReference<BeaconConnectionListener>? = null
    /**
     * Counts scheduled retries; set back to 0 after a successful write or when retries run out.
     */
    var attemptNumber = 0

    /**
     * Read by setIBeaconSlots when it builds the minor value.
     */
    var maskIsOn = false

    /**
     * Request codes that come back to the calling activity's permission and activity result
     * callbacks.
     */
    const val REQUEST_CODE_LOCATION = 2
    const val REQUEST_CODE_ENABLE_BT = 3

    interface BeaconConnectionListener {
        fun onBeaconConnected(success: Boolean)
    }

    /**
     * Must be set through init before start; the private checks dereference it with !!.
     */
    private var application: Application? = null
    /**
     * Set once start fully succeeds, so later resetBeacon and setMaskOnIfConnected calls skip
     * start.
     */
    private var handlerInitialized = false
    /**
     * When true, setIBeaconSlots writes major and minor 0 and does not save the MAC.
     */
    private var disconnecting = false

    /**
     * Written into the iBeacon frame's UUID on every write, including a reset.
     */
    const val CARE_BEACON_UUID = "8541987B-B5F2-4EF1-83F4-A5AD16ABE1BE"

    fun init(application: Application) {
        this.application = application
    }

    /**
     * Returns true only when BLE exists, Bluetooth is on and the location permission is already
     * granted. Otherwise it shows the enable-Bluetooth request or asks for the permission and
     * returns false, so start has to be called again after the user answers. With no application
     * set it returns false at once.
     */
    fun start(activity: Activity): Boolean {
        application?.let {
            if (!ensureBleExists(activity = activity)) {
                activity.finish()
            }

            if (!isBLEEnabled()) {
                showBLEDialog(activity = activity)
            } else if (getRequiredPermissions(activity = activity)) {
                initManager()
                initListener()
                handlerInitialized = true
                return true
            }
        }
        return false
    }

    /**
     * Assigned only in initManager, so setupBeacon and the scan listener rely on start having
     * succeeded first.
     */
    private lateinit var mtCentralManager: MTCentralManager
    private lateinit var macAddress: String

    /**
     * Clears disconnecting so the next write uses the stored major and minor. Scanned MACs are
     * compared after removing colons and uppercasing, so macAddress must be in that form:
     * AA:BB:CC:DD:EE:FF is matched only by AABBCCDDEEFF.
     */
    fun setupBeacon(listener: WeakReference<BeaconConnectionListener>?, macAddress: String) {
        disconnecting = false
        BeaconHandler.listener = listener
        BeaconHandler.macAddress = macAddress
        mtCentralManager.startScan()
    }

    /**
     * Marks the next write as a reset, so the matched beacon gets major and minor 0. The listener
     * from the last setupBeacon call is kept, and an empty MAC only initializes. A retry goes
     * through setupBeacon, which clears disconnecting again.
     */
    fun resetBeacon(activity: Activity, macAddress: String) {
        if (handlerInitialized || start(activity)) {
            disconnecting = true
            if (macAddress.isNotEmpty()) {
                BeaconHandler.macAddress = macAddress
                mtCentralManager.startScan()
            }
        }
    }

    /**
     * Reuses the MAC saved after the last successful write; with none saved nothing is scanned.
     * setupBeacon is passed null, so this outcome is not reported to any listener.
     */
    fun setMaskOnIfConnected(activity: Activity, isOn: Boolean) {
        disconnecting = false
        if (handlerInitialized || start(activity)) {
            maskIsOn = isOn
            macAddress = PrefsHandler.getStringPref(PrefsHandler.StringPref.BEACON_MAC, "")

            if (macAddress.isNotEmpty()) {
                setupBeacon(null, macAddress)
            }
        }
    }

    private fun ensureBleExists(activity: Activity): Boolean {
        if (application!!.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return true
        }
        // Shown on devices without BLE; start then finishes the activity.
        Toast.makeText(activity, "Phone does not support BLE", Toast.LENGTH_LONG).show()

        return false
    }

    private fun isBLEEnabled(): Boolean {
        val bluetoothManager = application!!.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val bluetoothAdapter = bluetoothManager.adapter
        // A device with no adapter counts as disabled.
        return (bluetoothAdapter != null && bluetoothAdapter.isEnabled)
    }

    private fun showBLEDialog(activity: Activity) {
        // The user's answer arrives in the activity's onActivityResult with
        // REQUEST_CODE_ENABLE_BT; start has already returned false.
        val enableIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
        activity.startActivityForResult(enableIntent, REQUEST_CODE_ENABLE_BT)
    }

    /**
     * Only coarse location is checked; when it is missing, it is requested and false is returned
     * without waiting for the answer.
     */
    private fun getRequiredPermissions(activity: Activity): Boolean {

        val neededPermissions = mutableListOf<String>()
        if (ContextCompat.checkSelfPermission(
                application!!,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            neededPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        }

        if (neededPermissions.isNotEmpty()) {
            ActivityCompat.requestPermissions(activity, neededPermissions.toTypedArray(), REQUEST_CODE_LOCATION)
            return false
        }
        return true
    }

    private fun initManager() {
        // Started here, before any scan that setupBeacon begins.
        mtCentralManager = MTCentralManager.getInstance(application)
        mtCentralManager.startService()
        val state: BluetoothState? = mtCentralManager.getBluetoothState(application)

        // The initial state and later changes are only logged; nothing else depends on them.
        when (state) {
            BluetoothState.BluetoothStatePowerOn -> Timber.d("BluetoothStatePowerOn")
            BluetoothState.BluetoothStatePowerOff -> Timber.d("BluetoothStatePowerOff")
            BluetoothState.BluetoothStateNotSupported -> Timber.d("BluetoothStateNotSupported")
            else -> {}
        }

        mtCentralManager.setBluetoothChangedListener { state ->
            when (state) {
                BluetoothState.BluetoothStatePowerOn -> Timber.d("BluetoothStatePowerOn")
                BluetoothState.BluetoothStatePowerOff -> Timber.d("BluetoothStatePowerOff")
                BluetoothState.BluetoothStateNotSupported -> Timber.d("BluetoothStateNotSupported")
                else -> {}
            }
        }

    }

    private fun initListener() {
        // listen to beacon scan results

        mtCentralManager.setMTCentralManagerListener(object : MTCentralManagerListener {
            // when there is ble device found, the callback function
            // is onScanedPeripheral

            override fun onScanedPeripheral(peripherals: List<MTPeripheral>) {
                // Each match stops the scan and connects with a fresh status listener from
                // getListener.
                for (i in peripherals.indices) {
                    val device = peripherals[i]
                    // For example, aa:bb:cc:dd:ee:ff becomes AABBCCDDEEFF before the comparison.
                    val scannedMac = device.mMTFrameHandler.mac.replace(":", "").uppercase(Locale.ROOT)
                    if (scannedMac == macAddress) {
                        mtCentralManager.stopScan()
                        mtCentralManager.connect(device, getListener(device))
                    }
                }
            }
        })
    }

    internal fun setIBeaconSlots(beacon: MTPeripheral) {

        // Uses the frames the connection loaded while reading frames. Only the first iBeacon frame
        // is changed; with none, nothing is written, reported or disconnected.
        val slots: MutableList<MinewFrame> = beacon.mMTConnectionHandler.allFrames

        // loop through the slots used by the ibeacon
        var iBeaconFrame: IBeaconFrame? = null
        for (slot in slots) {
            if (slot.frameType == FrameType.FrameiBeacon) {
                iBeaconFrame = slot as IBeaconFrame
                break
            }
        }
        iBeaconFrame?.let { frame ->
            Timber.d("UUID: %s", frame.uuid)
            Timber.d("MAJOR: %s", frame.major)
            Timber.d("MINOR: %s", frame.minor)

            Timber.d("ADVINTERVAL: %s", frame.advInterval)
            Timber.d("ADVTXPOWER: %s", frame.advtxPower)
            Timber.d("RADIOTXPOWER: %s", frame.radiotxPower)
            Timber.d("BATTERY: %s", frame.battery)

            val tempMac = beacon.mMTFrameHandler.mac
            // One hard-coded MAC gets fixed major 1234 and minor 5678 instead of the stored
            // values.
            val testing = tempMac == "AC:23:3F:58:A4:3A"

            val uuid = CARE_BEACON_UUID
            // Precedence: a reset writes 0, then the hard-coded MAC, then the stored preference,
            // which defaults to 0.
            val major = if (disconnecting) 0 else if (testing) 1234 else PrefsHandler.getIntPref(PrefsHandler.IntPref.BEACON_MAJOR, 0)
            val minor = if (disconnecting) 0 else if (testing) 5678 else PrefsHandler.getIntPref(PrefsHandler.IntPref.BEACON_MINOR, 0)

            // Role 3, also the default when unset, adds one to major, and a worn mask adds one to
            // minor, neither while disconnecting. For example, major 10, minor 20, role 3 and mask on
            // are written as 11 and 21.
            val majorPlusOne = if (!disconnecting && PrefsHandler.getIntPref(PrefsHandler.IntPref.ROLE_IN_ORGANISATION, 3) == 3) major + 1 else major
            val minorPlusOne = if (!disconnecting && maskIsOn) minor + 1 else minor

            frame.uuid = uuid
            frame.major = majorPlusOne
            frame.minor = minorPlusOne
            // Interval and both power levels are fixed for every write, including a reset.
            frame.advInterval = 500
            frame.advtxPower = -62
            frame.radiotxPower = 0
            // Writes back into the same slot the frame was read from.
            beacon.mMTConnectionHandler.writeSlotFrame(frame, frame.curSlot, object : MTCOperationCallback {
                override fun onOperation(isSuccess: Boolean, exception: MTException?) {
                    if (isSuccess) {
                        Timber.d("SUCCESSFUL WRITE")
                        // The MAC is saved only after a successful write (not a disconnect), and
                        // setMaskOnIfConnected later reads it back from this preference.
                        if (!disconnecting) PrefsHandler.setStringPref(PrefsHandler.StringPref.BEACON_MAC, macAddress)
                        listener?.get()?.onBeaconConnected(true)
                        // Saves the battery value read at connection time, 3 seconds later on the
                        // handler's looper.
                        handler.postDelayed(object : Runnable {
                            override fun run() {
                                PrefsHandler.setIntPref(PrefsHandler.IntPref.LAST_BATTERY_LEVEL, frame.battery)
                            }
                        }, 3000)
                        attemptNumber = 0
                    } else {
                        exception?.let { it ->
                            Timber.e(it.message)
                        }
                        // A failed write reports false but is not retried and leaves attemptNumber
                        // unchanged.
                        listener?.get()?.onBeaconConnected(false)
                    }

                    // Runs after either outcome, closing the connection this write used.
                    mtCentralManager.disconnect(beacon)
                }
            })
        }
    }

    /**
     * The role saved with the organisation's rules; role 3 (also the default) is a visitor, as in setIBeaconSlots.
     */
    fun amIVisitor(): Boolean = PrefsHandler.getIntPref(PrefsHandler.IntPref.ROLE_IN_ORGANISATION, 3) == 3

    /**
     * Handler() binds to the looper of the thread that first touches BeaconHandler, so retries and
     * the battery save run there.
     */
    private var handler: Handler = Handler()

    /**
     * Each connection attempt gets a new listener with its own completed flag, so one attempt's
     * state does not carry into the next.
     */
    internal fun getListener(beacon: MTPeripheral): ConnectionStatueListener {
        return object : ConnectionStatueListener {
            // Set once the connection completes: the disconnect after the write is the handler's
            // own and is not retried.
            var completed = false

            override fun onUpdateConnectionStatus(status: ConnectionStatus, getPasswordListener: GetPasswordListener?) {
                when (status) {
                    ConnectionStatus.CONNECTING -> {
                        Timber.d("CONNECTING")
                    }
                    ConnectionStatus.CONNECTED -> {
                        Timber.d("CONNECTED")
                    }
                    // A failed connect always retries, whatever completed holds.
                    ConnectionStatus.CONNECTFAILED -> {
                        Timber.d("DISCONNECTED")
                        retryConnection()
                    }
                    ConnectionStatus.DISCONNECTED -> {
                        Timber.d("DISCONNECTED")
                        if (!completed) retryConnection()
                    }
			ConnectionStatus.READINGINFO -> {
				Timber.d("READING INFO")
			}
			ConnectionStatus.DEVICEVALIDATING -> {
				Timber.d("DEVICE VALIDATING")
			}
			ConnectionStatus.PASSWORDVALIDATING -> {
				Timber.d("PASSWORD VALIDATING")
				// Answers the password prompt with a fixed string.
				getPasswordListener?.getPassword("BEACON_PASSWORD_PLACEHOLDER")
			}
			ConnectionStatus.SYNCHRONIZINGTIME -> {
				Timber.d("SYNCHRONIZING TIME")
			}
			ConnectionStatus.READINGCONNECTABLE -> {
				Timber.d("READING CONNECTABLE")
			}
			ConnectionStatus.READINGFEATURE -> {
				Timber.d("READING FEATURE")
			}
			ConnectionStatus.READINGFRAMES -> {
				Timber.d("READING FRAMES")
			}
			ConnectionStatus.READINGTRIGGERS -> {
				Timber.d("READING TRIGGERS")
			}
			ConnectionStatus.COMPLETED -> {
				Timber.d("COMPLETED")
				completed = true
				// Frame writing starts only here, after the SDK has read frames, triggers and the
				// other info.
				setIBeaconSlots(beacon)
			}
                    else -> {
                    }
                }
            }

            /**
             * SDK errors retry through the same shared attempt counter as failed connects.
             */
            override fun onError(e: MTException) {
                Timber.e(e.message)
                retryConnection()
            }
        }
    }

    /**
     * There are at most four retries, each rescanning 3 seconds later on the handler's looper,
     * without blocking the calling thread. The next failure resets the counter and reports false.
     */
    internal fun retryConnection() {
        // With attemptNumber from 0 to 3, a rescan is scheduled using the current listener and
        // MAC. For example, after four scheduled retries the fifth failure finds 4, resets to 0
        // and reports false.
        if (attemptNumber < 4) {
            attemptNumber++
            handler.postDelayed({ setupBeacon(listener, macAddress) }, 3000)
        } else {
            attemptNumber = 0
            listener?.get()?.onBeaconConnected(false)
        }
    }
}
