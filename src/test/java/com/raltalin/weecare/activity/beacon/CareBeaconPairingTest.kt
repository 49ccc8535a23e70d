/*
 * Pairs a care beacon end to end under Robolectric, with the vendor SDK driving the shadow
 * Bluetooth scanner. The test scans QR codes, skips a non-matching device, retries after a dropped
 * link, and writes the user's code to the beacon. It then offers the QR by email, opens
 * MainActivity with the battery shown, and finally resets the beacon. advertise stands in for the
 * radio, and reflection reads the SDK's private device map to check what was written. setUp clears
 * the SDK and handler singletons so that each test connects afresh.
 */
package com.raltalin.weecare.activity.beacon

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.melrelix.beaconplus.sdk.MTCentralManager
import com.melrelix.beaconplus.sdk.MTPeripheral
import com.melrelix.beaconplus.sdk.frames.IBeaconFrame
import com.melrelix.beaconplus.sdk.scanner.BleScanner
import com.raltalin.beacon.BeaconHandler
import com.raltalin.weecare.R
import com.raltalin.weecare.TestSupport
import com.raltalin.weecare.activity.main.MainActivity
import com.raltalin.weecare.preferences.PrefsHandler
import com.raltalin.weecare.preferences.PrefsHandler.StringPref
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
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

/**
 * Once paired, this address is stored without colons, as AC233F0000C1.
 */
private const val DEVICE = "AC:23:3F:00:00:C1"

@RunWith(RobolectricTestRunner::class)
class CareBeaconPairingTest {
    private val app = RuntimeEnvironment.getApplication()
    private val adapter = app.getSystemService(BluetoothManager::class.java).adapter
    private val main = shadowOf(Looper.getMainLooper())
    private fun mac() = PrefsHandler.getStringPref(StringPref.BEACON_MAC, "")
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()
    /**
     * Sets a private static field through reflection; the target is null because the field is
     * static.
     */
    private fun static(cls: Class<*>, field: String, value: Any?) = cls.getDeclaredField(field).run { isAccessible = true; set(null, value) }

    @Before fun setUp() {
        TestSupport.reset()
        static(BeaconHandler::class.java, "handlerInitialized", false)
        static(BleScanner::class.java, "instance", null)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(adapter).setEnabled(true)
    }

    /**
     * Pixel index it maps to x = it % 200 and y = it / 200, the row-major order createBitmap
     * expects; 40000 is 200 × 200.
     */
    private fun qr(text: String): Bitmap {
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200)
        return Bitmap.createBitmap(IntArray(40000) { if (m[it % 200, it / 200]) Color.BLACK else Color.WHITE }, 200, 200, Bitmap.Config.ARGB_8888)
    }

    /** The radio: the device's advertisement (flags, service FFE1) to each scan whose filters match it; the device reads [battery] %; [dropLink] loses the link as it connects. */
    private fun advertise(address: String, battery: Int = 100, dropLink: Boolean = false) {
        val r = ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(byteArrayOf(2, 1, 6, 3, 3, 0xE1.toByte(), 0xFF.toByte())),
            -60, SystemClock.elapsedRealtimeNanos())
        // any returns false for an empty filter list, so a scan without filters never receives
        // this result.
        shadowOf(adapter.bluetoothLeScanner).activeScans.filter { s -> s.scanFilters().any { it.matches(r) } }
            .forEach { it.scanCallback()!!.onScanResult(1, r) }
        // The battery can only be set on a device the SDK already knows, so the first
        // advertisement to a new address changes nothing here.
        devices()[address]?.mMTConnectionHandler?.allFrames?.forEach { it.battery = battery }
        if (dropLink) MTCentralManager.getInstance(app).disconnect(devices().getValue(address))
        main.idleFor(Duration.ofSeconds(2))
    }

    @Suppress("UNCHECKED_CAST")
    private fun devices() = MTCentralManager.getInstance(app).let { m -> m.javaClass.getDeclaredField("devices").run { isAccessible = true; get(m) } as Map<String, MTPeripheral> }
    /**
     * The first frame, read as an iBeacon, gives the uuid, major and minor written to the device.
     */
    private fun frame() = (devices().getValue(DEVICE).mMTConnectionHandler.allFrames[0] as IBeaconFrame).run { listOf(uuid, major, minor) }

    @Test fun pairingAndDisconnect() {
        TestSupport.signedInUser()
        TestSupport.startBackgroundService()
        val setup = Robolectric.buildActivity(CareBeaconSetupActivity::class.java).setup().get()
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); main.idle()
        // A profile QR and an invite link's QR are passed over; the scan goes on.
        listOf("Zq7NoSuchUser42", "https://links.example/invite?inviteCode=AB12CD").forEach { setup.onPreviewFrame(qr(it)) }
        // The QR carries the MAC in lower case without colons, and it matches DEVICE.
        setup.onPreviewFrame(qr("beacon?mac=ac233f0000c1")); main.idleFor(Duration.ofSeconds(2))
        advertise("11:22:33:44:55:66")
        // An advertisement from any other address leaves the pairing untouched.
        assertEquals("", mac())
        // The link drops while connecting: the retry scans again 3 s later, without blocking the main thread.
        advertise(DEVICE, dropLink = true)
        // Right after the drop no scan is active: the retry is still waiting for its turn.
        assertTrue(shadowOf(adapter.bluetoothLeScanner).activeScans.isEmpty())
        // Together with the 2 s that advertise already idled, 4 s have passed, more than the 3 s
        // retry delay, so the scan is active again.
        main.idleFor(Duration.ofSeconds(2))
        advertise(DEVICE, battery = 37)
        val code = PrefsHandler.getStringPref(StringPref.BEACON_CODE, "").toLong()
        // The shift and the mask split the stored code into major and minor; the frame is expected
        // to hold the major plus one.
        assertEquals(listOf(BeaconHandler.CARE_BEACON_UUID, (code shr 16).toInt() + 1, (code and 0xFFFF).toInt()), frame())
        assertEquals("AC233F0000C1", mac())
        assertEquals("Pairing succeeded", ShadowToast.getTextOfLatestToast())
        assertEquals(app.getString(R.string.send_email_qr), shadowOf(dialog()).message)
        // Accepting the offer starts a chooser for a result; the mail intent inside it must carry
        // the QR as EXTRA_STREAM.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); main.idleFor(Duration.ofSeconds(1))
        val chooser = shadowOf(setup).nextStartedActivityForResult.intent
        assertNotNull(chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        shadowOf(setup).receiveResult(chooser, Activity.RESULT_OK, null)
        // MainActivity is built from the intent the setup activity started after the chooser's OK
        // result.
        val act = Robolectric.buildActivity(MainActivity::class.java, shadowOf(setup).nextStartedActivity).setup().get()
        main.idleFor(Duration.ofSeconds(2))
        // The battery value that advertise set on the device, 37, is shown here.
        assertEquals("37%", act.findViewById<TextView>(R.id.device_battery).text.toString())
        act.findViewById<View>(R.id.device_btn).performClick()
        // Confirming the device button's dialog resets the beacon: the frame goes back to zeros
        // and the stored MAC is cleared.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); main.idle()
        advertise(DEVICE)
        assertEquals(listOf(BeaconHandler.CARE_BEACON_UUID, 0, 0), frame())
        assertEquals("", mac())
        // The reset beacon goes on advertising: its own disconnect is no reason to connect and write again.
        main.idleFor(Duration.ofSeconds(4))
        advertise(DEVICE)
        assertEquals(listOf(BeaconHandler.CARE_BEACON_UUID, 0, 0), frame())
        assertEquals("", mac())
        // After the reset, the device button offers to configure a beacon again.
        assertEquals("Configure", act.findViewById<TextView>(R.id.device_btn).text.toString())
    }
}
