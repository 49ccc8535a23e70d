/*
 * Shows a QR code built from AuthenticationHandler.getUserId(), with the user's name and surname
 * as the title. onCreate runs GenerateBitmap and waits on get() for its result, so the image is
 * set only once the bitmap exists. generateQRCode encodes the id with ZXing into a 250-pixel
 * square and paints it pixel by pixel. btn_done closes the activity, and so does finish_btn once
 * showLayoutFinish has revealed finish_ll.
 */
package com.raltalin.weecare.activity.menu

import android.graphics.Bitmap
import android.graphics.Color
import android.os.AsyncTask
import android.os.Bundle
import android.view.View

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout

import com.google.zxing.BarcodeFormat
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter
import com.raltalin.weecare.R
import com.raltalin.weecare.commons.WEActivity
import com.raltalin.weecare.commons.components.WEButton
import com.raltalin.weecare.network.AuthenticationHandler

import timber.log.Timber

class ProfileQrCodeActivity : WEActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupActivity(
            R.layout.activity_profile_qr_code,
            R.string.generic_resident,
            true
        )
        supportActionBar?.title = AuthenticationHandler.name + " " + AuthenticationHandler.surname
        // get() blocks the calling thread until doInBackground returns; a null result leaves the
        // image view as the layout defines it.
        val userQrCode = GenerateBitmap().execute().get()
        if (userQrCode != null) {
            findViewById<AppCompatImageView>(R.id.user_qr_code).setImageBitmap(userQrCode)

        }

        findViewById<WEButton>(R.id.btn_done).setOnClickListener {
                finish()
        }
    }

    private fun generateQRCode(text: String, sideLength: Int): Bitmap? {
        val writer = QRCodeWriter()
        try {
            // Width and height are both requested as sideLength; the loops below read the real
            // dimensions back from the matrix.
            val bitMatrix = writer.encode(text, BarcodeFormat.QR_CODE, sideLength, sideLength)
            val width = bitMatrix.width
            val height = bitMatrix.height
            // RGB_565 has no alpha channel, which is enough for pixels that are only black or
            // white.
            val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
            for (x in 0 until width) {
                for (y in 0 until height) {
                    bmp.setPixel(x, y, if (bitMatrix[x, y]) Color.BLACK else Color.WHITE)
                }
            }
            return bmp
        } catch (ex: WriterException) {
            Timber.e(ex)
        }
        return null
    }

    fun showLayoutFinish() {

        findViewById<ConstraintLayout>(R.id.finish_ll).visibility = View.VISIBLE
        findViewById<WEButton>(R.id.finish_btn).setOnClickListener {
            finish()
        }
    }

    inner class GenerateBitmap() : AsyncTask<Void?, Void?, Bitmap?>() {
        override fun doInBackground(vararg params: Void?): Bitmap? {
            // Runs on AsyncTask's background thread and requests a 250 by 250 pixel code.
            return generateQRCode(AuthenticationHandler.getUserId(), 250)
        }
    }
}
