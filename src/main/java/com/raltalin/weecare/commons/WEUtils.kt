package com.raltalin.weecare.commons

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.TypedValue
import com.raltalin.weecare.WEContext

object WEUtils {

    /**
     * Converts DIPS (device-independent pixels) to pixels.
     * @param dip Float, Device-independent pixels
     * @return Float, Pixels amount
     */
    fun getPixelsFromDIP(dip: Float): Float {
        val resources = com.raltalin.weecare.WEContext.get().resources
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dip,
            resources.displayMetrics
        )
    }

    /**
     * Validates that an email has a right email format. Rules:
     * . -> 'test @ test com' is an incorrect mail, this is, any space
     * . -> Only has one '@'
     * . -> Is more than 3 characters long
     * . -> Email must have, at least, two words divided by a dot
     * @param email String, email to validate.
     * @return Boolean, its true if the mail is valid, false otherwise.
     */
    fun validateEmail(email: String): Boolean {
        var result = false
        val strippedEmail = email.trim()
        if (!strippedEmail.contains(" ")) {
            val first = strippedEmail.split("@")
            if (first.size == 2 && (first[0].isNotEmpty() && first[1].isNotEmpty())) {
                val second = first[1].split(".")
                if (second.size >= 2 && second[second.size - 1].isNotEmpty()) {
                    result = true
                }
            }
        }
        return result
    }

    /**
     * Vibrates phone for 'duration' milliseconds.
     * @param duration Long, milliseconds to vibrate.
     */
    fun vibrate(duration: Long) {
        val v = WEContext.get().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v?.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            v?.vibrate(duration);
        }
    }

    /**
     * Given a Beacon Code it returns major and minor values divided in
     * a Pair.
     * @param beaconCode Long, beacon code.
     * @return Pair<Int: Major, Int: Minor>
     */
    fun getMajorAndMinor(beaconCode: Long): Pair<Int, Int> {
        // Major is everything above the low 16 bits, cut to an Int. For example, 0x00010002 gives
        // (1, 2).
        val major = beaconCode.shr(16).toInt()
        val minor = (beaconCode and 65535L).toInt()
        return  Pair<Int, Int>(major, minor)
    }

    /**
     * Given a Beacon Code it returns major and minor values divided in
     * a Pair.
     * @param beaconCode Int, beacon code.
     * @return Pair<Int: Major, Int: Minor>
     */
    fun getMajorAndMinor(beaconCode: Int): Pair<Int, Int> {
        // shr keeps the sign, so a negative code gives a negative major. Minor is always 0 to
        // 65535.
        val major = beaconCode.shr(16)
        val minor = beaconCode and 65535
        return  Pair<Int, Int>(major, minor)
    }
}
