package com.raltalin.weecare.activity.main

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.raltalin.weecare.R
import com.raltalin.weecare.commons.WEActivity
import com.raltalin.weecare.commons.components.WEButton
import com.raltalin.weecare.preferences.PrefsHandler
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * Opened when the mask switch is turned on: the user picks how long the mask is worn, and
 * TimerReceiver starts the countdown. Leaving without a choice lets MainActivity switch it off.
 */
class PutOnMaskActivity : WEActivity() {

    companion object {
        /**
         * Extra of TimerReceiver: the mask duration in milliseconds, as a Long.
         */
        const val TIME = "time"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupActivity(R.layout.activity_put_on_mask, R.string.put_on_mask_title, true)
        for (id in arrayOf(R.id.mask_time_1, R.id.mask_time_2, R.id.mask_time_3, R.id.mask_time_4)) {
            findViewById<WEButton>(id).setOnClickListener(this)
        }
    }

    /**
     * Each duration button carries its minutes as its tag.
     */
    override fun onClick(v: View?) {
        val time = TimeUnit.MINUTES.toMillis((v!!.tag as String).toLong())
        // Stored here as TimerReceiver stores them, so MainActivity already finds the mask on
        // when it resumes before the broadcast arrives.
        PrefsHandler.setLongPref(PrefsHandler.LongPref.START_TIMER_MASK, Date().time)
        PrefsHandler.setLongPref(PrefsHandler.LongPref.VALUE_TIMER_MASK, time)
        val intent = Intent(this, TimerReceiver::class.java)
        intent.putExtra(TIME, time)
        intent.putExtra("is_alarm", false)
        sendBroadcast(intent)
        finish()
    }
}
