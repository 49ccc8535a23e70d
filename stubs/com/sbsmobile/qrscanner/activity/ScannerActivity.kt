// Stand-in for the QR scanner library's ScannerActivity (camera frames decoded with zxing).
package com.sbsmobile.qrscanner.activity

import android.graphics.Bitmap
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.zxing.BinaryBitmap
import com.google.zxing.LuminanceSource
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/** Subclasses set the regex, layout and surface view in setupVariables; frames come from the camera. */
abstract class ScannerActivity : AppCompatActivity() {
    private var matchingRegex = Regex(".*")
    private var layoutResId = 0
    @Volatile var hasFoundCode = false

    var surfaceViewId = 0
        @JvmName("assignSurfaceViewId") set

    abstract fun setupVariables()

    abstract fun onCodeScanned(content: String)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupVariables()
        setContentView(layoutResId)
    }

    fun setMatchingRegex(regex: Regex) { matchingRegex = regex }

    fun setLayoutRes(layoutRes: Int) { layoutResId = layoutRes }

    fun setSurfaceViewId(id: Int) { surfaceViewId = id }

    /** A camera frame as a bitmap. */
    fun onPreviewFrame(frame: Bitmap) {
        val pixels = IntArray(frame.width * frame.height)
        frame.getPixels(pixels, 0, frame.width, 0, 0, frame.width, frame.height)
        decode(RGBLuminanceSource(frame.width, frame.height, pixels))
    }

    /** A camera preview frame in NV21 (its first width*height bytes are the luminance). */
    fun onPreviewFrame(data: ByteArray, width: Int, height: Int) =
        decode(PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false))

    private fun decode(source: LuminanceSource) {
        if (hasFoundCode) return
        val text = try {
            QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
        } catch (e: ReaderException) {
            return
        }
        if (matchingRegex.matches(text)) runOnUiThread {
            if (!hasFoundCode) {
                hasFoundCode = true
                onCodeScanned(text)
            }
        }
    }
}
