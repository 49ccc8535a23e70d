/*
 * Sets up pairing with a care beacon: the user scans the beacon's QR code through the inherited
 * scanner, or reuses the last saved MAC, and the activity then asks BeaconHandler to connect to
 * that MAC. While connecting, a loading overlay covers the screen. The same scan starts a
 * background task that draws a QR bitmap of the scanned text. BeaconHandler reports back through
 * onBeaconConnected; on success the MAC is saved and the user may share the QR image before moving
 * on to MainActivity. If Bluetooth or location had to be granted first, the result callbacks retry
 * the connection with the stored MAC.
 */
package com.raltalin.weecare.activity.beacon

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.FileProvider

import com.bumptech.glide.Glide
import com.google.zxing.BarcodeFormat
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter
import com.raltalin.beacon.BeaconHandler
import com.raltalin.beacon.BeaconHandler.BeaconConnectionListener
import com.raltalin.weecare.R
import com.raltalin.weecare.activity.main.MainActivity
import com.raltalin.weecare.commons.WEUtils
import com.raltalin.weecare.commons.components.Fonts
import com.raltalin.weecare.commons.components.WETextView
import com.raltalin.weecare.preferences.PrefsHandler
import com.raltalin.weecare.preferences.PrefsHandler.StringPref
import com.sbsmobile.qrscanner.activity.ScannerActivity

import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import java.util.Locale

import kotlin.text.Regex

import timber.log.Timber

class CareBeaconSetupActivity : ScannerActivity(), BeaconConnectionListener {
    /**
     * Main-thread handler that runs every overlay change and delayed task, so callers such as
     * onBeaconConnected may post from any thread.
     */
    private var handler: Handler? = Handler(Looper.getMainLooper())
    private var isLoading: Boolean = false
    private var loadingLayout: ViewGroup? = null
    /**
     * Starts true so scans are ignored until the user leaves the opening dialogs; the "last
     * device" and tutorial OK buttons are what clear it.
     */
    private var alertIsVisible = true
    /**
     * Kept as a field because the Bluetooth and location callbacks call findBeacon again with it
     * after permission is given.
     */
    private var macAddress = ""
    private var startedFromRegister = false
    private lateinit var bitmap: Bitmap
    private lateinit var file: File

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundle = intent.extras
        startedFromRegister = bundle?.getBoolean(EXTRA_STARTED_FROM_REGISTER) ?: false
        // The up arrow is shown only outside the registration flow, and onOptionsItemSelected
        // handles it by finishing.
        if (!startedFromRegister) {
            supportActionBar?.setDisplayShowHomeEnabled(true)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
        supportActionBar?.elevation = 0f
        supportActionBar?.title = getString(R.string.activity_title_beacon_setup)

        findViewById<WETextView>(R.id.explanation_edit_text).typeface = Fonts.boldFont

        val oldBeaconMac = PrefsHandler.getStringPref(StringPref.OLD_BEACON_MAC, "")

        if (oldBeaconMac.isNotEmpty()) {
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.app_name))
                .setMessage("")
                .setCancelable(false)
                .setPositiveButton(getString(R.string.last_device)) { _, _ ->
                    alertIsVisible = false
                    // An "=" is put in front of the saved MAC so that onCodeScanned's split at
                    // index 1 returns it, the same as for a scanned code.
                    onCodeScanned("=" + PrefsHandler.getStringPref(StringPref.OLD_BEACON_MAC, ""))
                }
                .setNegativeButton(getString(R.string.scan_qr)) { _, _ ->
                    showDialogTutorial()
                }
                .create()
                .show()
        } else
            showDialogTutorial()
    }

    private fun showDialogTutorial() {
        val layout = layoutInflater.inflate(R.layout.view_tutorial_care_beacon, null)
        Glide.with(applicationContext)
            .load(R.raw.tutorial)
            .into(layout.findViewById<AppCompatImageView>(R.id.gif))

        AlertDialog.Builder(this)
            .setTitle(getString(R.string.app_name))
            .setView(layout)
            .setCancelable(false)
            .setNeutralButton(getString(R.string.generic_ok)) { _, _ ->
                alertIsVisible = false
            }
            .create()
            .show()
    }

    override fun setupVariables() {
        // Only a care beacon's QR, whose part after the first "=" is a MAC, reaches onCodeScanned.
        setMatchingRegex(Regex(REGEX_PATTERN))
        setLayoutRes(R.layout.activity_care_beacon_setup)
        surfaceViewId = R.id.surface_view
    }

    override fun onCodeScanned(content: String) {
        // Scans that arrive while a dialog is open only clear hasFoundCode and are otherwise
        // dropped.
        if (!alertIsVisible) {
            hasFoundCode = true
            WEUtils.vibrate(300)
            // Takes the text after the first "=" and upper-cases it, e.g. "CB=a1b2c3d4e5f6" gives
            // "A1B2C3D4E5F6".
            macAddress = content.split("=")[1].toUpperCase(Locale.ROOT)
            findBeacon(macAddress)
            // The full scanned text, not just the MAC, is encoded into the bitmap that the share
            // step in onBeaconConnected compresses.
            GenerateBitmap().execute(content)
        } else
            hasFoundCode = false
    }

    private fun findBeacon(macAddress: String) {
        // Nothing starts here unless start returns true; the two result callbacks below are where
        // findBeacon is then called again.
        if (BeaconHandler.start(this)) {
            // Mostra il layout di loading
            setLoadingLayoutVisibleAndExecute(true, Runnable {
                // Setup del Beacon
                BeaconHandler.setupBeacon(WeakReference(this), macAddress)
            })
        }
    }

    fun skipButtonClicked(view: View) {
        goToNextActivity()
    }

    private fun goToNextActivity() {
        val intent = Intent(this, MainActivity::class.java)
            .apply {
                // CLEAR_TASK together with NEW_TASK removes this activity and the rest of the back
                // stack, so Back from MainActivity cannot return to setup.
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                putExtra(EXTRA_STARTED_FROM_REGISTER, true)
            }
        startActivity(intent)
        this.finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Permesso richiedesto dall'utente
        if (requestCode == BeaconHandler.REQUEST_CODE_ENABLE_BT) {
            if (resultCode == Activity.RESULT_OK)
            // Cerca il Beacon
                findBeacon(macAddress)
            else
            // Torna indietro se negato
                finish()
        } else if (requestCode == REQUEST_CODE_SEND_QR) {
            // Reached whatever the chooser returned, so onboarding continues even if nothing was
            // sent.
            goToNextActivity()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == BeaconHandler.REQUEST_CODE_LOCATION) {
            // Se ha concesso il permesso avvia lo scan, altrimenti torna indietro
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                findBeacon(macAddress)
            else
                finish()
        }
    }

    private fun setLoadingLayoutVisibleAndExecute(visible: Boolean, runnable: Runnable?) {
        // The overlay is only touched inside this post, which keeps view work on the main thread.
        handler?.post {
            // The overlay is inflated once and added to the window's root view; later calls only
            // fade the same instance in or out.
            if (loadingLayout == null) {
                loadingLayout = View.inflate(this, R.layout.loading_layout_inverted, null) as ViewGroup
                loadingLayout!!.findViewById<WETextView>(R.id.loading_text_view).typeface = Fonts.boldFont
                (window.decorView.rootView as ViewGroup).addView(loadingLayout)
            }

            if (visible) {
                isLoading = true
                // A clickable, focusable overlay swallows touches so the scanner UI beneath cannot
                // be used while connecting.
                loadingLayout?.isClickable = true
                loadingLayout?.isFocusable = true
            }

            val fadeDuration = resources.getInteger(R.integer.duration_loading_fade)
            val targetAlpha = if (visible) 1f else 0f
            loadingLayout
                ?.animate()
                ?.alpha(targetAlpha)
                ?.setDuration(fadeDuration.toLong())

            if (!visible) {
                // When hiding, touches are let through only after the fade has ended, so the
                // screen is not usable while the overlay is still partly visible.
                handler?.postDelayed({
                    isLoading = false
                    loadingLayout?.isClickable = false
                    loadingLayout?.isFocusable = false
                }, fadeDuration.toLong())
            }

            if (runnable != null) {
                // The runnable always waits one fade duration, so beacon setup begins after the
                // fade-in and the result handling after the fade-out.
                handler?.postDelayed(runnable, fadeDuration.toLong())
            }
        }
    }

    override fun onBeaconConnected(success: Boolean) {
        setLoadingLayoutVisibleAndExecute(false, Runnable {
            if (!success) {
                Toast.makeText(this, R.string.generic_try_again, Toast.LENGTH_LONG)
                    .show()
                // Clearing the flag lets the code be handled again for another try.
                hasFoundCode = false
                return@Runnable
            }

            Toast.makeText(this, R.string.pairing_succeded, Toast.LENGTH_LONG).show()
            // Saving the MAC is what makes onCreate offer the "last device" shortcut next time.
            PrefsHandler.setStringPref(StringPref.OLD_BEACON_MAC, macAddress)

            AlertDialog.Builder(this)
                .setTitle(getString(R.string.app_name))
                .setMessage(getString(R.string.send_email_qr))
                .setPositiveButton(getString(R.string.generic_yes)) { _, _ ->
                    file = File(
                        getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                        "CareBeaconQrCode.png"
                    )
                    // The PNG is written to a fixed name in the app's external Pictures folder, so
                    // each share replaces the previous image; for PNG the quality value 90 has no
                    // effect.
                    val fileOutputStream = FileOutputStream(file)
                    bitmap.compress(Bitmap.CompressFormat.PNG, 90, fileOutputStream)
                    fileOutputStream.close()
                    val shareIntent = Intent()
                    shareIntent.action = Intent.ACTION_SEND
                    shareIntent.type = "application/image"
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_qr_subject))
                    shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.email_qr_text))
                    // The authority has to match a FileProvider declared in the manifest, or
                    // getUriForFile throws.
                    val photoURI: Uri = FileProvider.getUriForFile(applicationContext, "${packageName}.provider", file)
                    shareIntent.putExtra(Intent.EXTRA_STREAM, photoURI)
                    // The request code sends the user on to MainActivity when the chooser closes.
                    startActivityForResult(Intent.createChooser(shareIntent, "Send mail..."), REQUEST_CODE_SEND_QR)
                }
                .setNegativeButton(getString(R.string.generic_no)) { _, _ ->
                    // Termina l'onboarding
                    goToNextActivity()
                }
                .create()
                .show()
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    @Suppress("SameParameterValue")
    private fun generateQRCode(
        text: String,
        width: Int
    ) {
        try {
            val writer = QRCodeWriter()
            // The matrix can be larger than the requested size, which is why the bitmap takes its
            // size from the matrix and not from width.
            val bitMatrix = writer.encode(text, BarcodeFormat.QR_CODE, width, width)
            val w = bitMatrix.width
            val h = bitMatrix.height
            // Each module is copied pixel by pixel, set bits black and the rest white; RGB_565 is
            // enough as there is no transparency.
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565)
            for (x in 0 until w) {
                for (y in 0 until h) {
                    bitmap.setPixel(
                        x,
                        y,
                        if (bitMatrix[x, y]) Color.BLACK else Color.WHITE
                    )
                }
            }
        } catch (e: WriterException) {
            // On failure the error is only logged and bitmap is not assigned.
            Timber.e(e)
        }
    }

    @SuppressLint("StaticFieldLeak")
    inner class GenerateBitmap : AsyncTask<String, Void, Void>() {
        override fun doInBackground(vararg string: String): Void? {
            // Only the first argument is used, drawn as a 250 by 250 code.
            generateQRCode(string[0], 250)
            return null
        }
    }

    companion object {
        const val EXTRA_STARTED_FROM_REGISTER = "started_from_register"
        /**
         * Separates the chooser's result from BeaconHandler's Bluetooth request in
         * onActivityResult.
         */
        const val REQUEST_CODE_SEND_QR = 4
        /**
         * Any text without "=", then "=", then exactly 12 hex digits.
         */
        private const val REGEX_PATTERN = "[^=]*=[0-9A-Fa-f]{12}"
    }
}
