/*
 * Covers the mask timer from the switch on the main screen through the alarm, the notification and
 * snooze, along with the rules TimerReceiver applies when it is called directly. Time comes from
 * the shadowed main looper, whose idleFor moves the clock, and alarms are read and fired through
 * the shadow AlarmManager. assertAlarm checks that the single scheduled alarm falls ms after a
 * moment between from and now.
 */
package com.raltalin.weecare.activity.main

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.raltalin.weecare.R
import com.raltalin.weecare.TestSupport
import com.raltalin.weecare.preferences.PrefsHandler
import com.raltalin.weecare.preferences.PrefsHandler.LongPref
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
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MaskTimerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notes = app.getSystemService(NotificationManager::class.java)
    private val main = shadowOf(Looper.getMainLooper())
    private fun now() = System.currentTimeMillis()
    /**
     * Finds the one posted notification titled Mask timer; single fails if there are none or
     * several.
     */
    private fun notification() = shadowOf(notes).allNotifications.single { it.extras.getString(Notification.EXTRA_TITLE) == "Mask timer" }
    /**
     * Passes only when exactly one alarm is scheduled and its trigger time minus ms falls between
     * from and the current time. For a 15-minute timer started at t0, the trigger must lie in
     * t0+900000 .. now+900000.
     */
    private fun assertAlarm(ms: Long, from: Long) = assertTrue(alarms.scheduledAlarms.single().triggerAtMs - ms in from..now())

    @Before fun setUp() = TestSupport.reset()

    /**
     * The main activity is paused while the duration is picked and resumed afterwards, so the
     * countdown is read after a resume.
     */
    @Test fun maskTimerJob() {
        TestSupport.signedInUser()
        TestSupport.startBackgroundService()
        val ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        val act = ctl.get()
        val switch = act.findViewById<View>(R.id.mask_switch)
        switch.performClick(); main.idle()
        val next = shadowOf(act).nextStartedActivity
        assertEquals(PutOnMaskActivity::class.java.name, next.component!!.className)
        val put = Robolectric.buildActivity(PutOnMaskActivity::class.java, next).setup().get()
        ctl.pause()
        val t0 = now()
        put.findViewById<View>(R.id.mask_time_1).performClick(); main.idle()
        assertTrue(put.isFinishing)
        val timer = act.findViewById<TextView>(R.id.mask_timer)
        // Parses the timer text into seconds, splitting on ':' or space into minutes and seconds;
        // for example 14:58 gives 14*60+58 = 898.
        fun left() = timer.text.split(":", " ").let { it[0].toInt() * 60 + it[1].toInt() }
        ctl.resume()
        val left0 = left()
        // The first choice starts a 15-minute timer, so at most ten seconds may have passed from
        // 900.
        assertTrue(left0 in 890..900)
        // A new main screen while the timer runs: the countdown, and no duration picker.
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(timer.text.toString(), again.findViewById<TextView>(R.id.mask_timer).text.toString())
        // Drains every intent the new activity started; none of them may open the duration picker
        // while a timer is running.
        assertTrue(generateSequence { shadowOf(again).nextStartedActivity }.none { it.component?.className == PutOnMaskActivity::class.java.name })
        // One minute of looper time must lower the countdown by about 60 seconds.
        main.idleFor(Duration.ofMinutes(1))
        assertTrue(left0 - left() in 59..61)
        assertAlarm(15 * 60000, t0)
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        alarms.fireAlarm(alarm); main.idle()
        val n = notification()
        assertNotNull(notes.getNotificationChannel(n.channelId))
        assertEquals("You have worn your mask for 15 minutes", n.extras.getString(Notification.EXTRA_TEXT))
        val t1 = now()
        // The second notification action snoozes, so the alarm is scheduled again 15 minutes from
        // now. Switching the mask off afterwards clears all alarms and hides the timer.
        n.actions[1].actionIntent.send(); main.idle()
        assertAlarm(15 * 60000, t1)
        switch.performClick(); main.idle()
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertEquals(View.INVISIBLE, act.findViewById<View>(R.id.mask_timer).visibility)
    }

    /**
     * Calls TimerReceiver directly. A non-alarm intent replaces the scheduled alarm with the new
     * duration and stores it, a cancel_alarm extra of false leaves the alarm alone, and alarm
     * intents post a notification whose snooze title spells out the duration.
     */
    @Test fun timerReceiverRules() {
        fun receive(time: Long, alarm: Boolean) =
            TimerReceiver().onReceive(app, Intent().putExtra(PutOnMaskActivity.TIME, time).putExtra("is_alarm", alarm))
        receive(5400000, false)
        val t0 = now()
        // After a 5400000 ms timer, a 60000 ms one leaves a single alarm one minute from now, so
        // the earlier alarm was replaced.
        receive(60000, false)
        assertAlarm(60000, t0)
        assertEquals(60000L, PrefsHandler.getLongPref(LongPref.VALUE_TIMER_MASK, 0))
        TimerReceiver().onReceive(app, Intent().putExtra("cancel_alarm", false))
        assertEquals(1, alarms.scheduledAlarms.size)
        // 5400000 ms is 90 minutes and reads 1 hour 30 minutes, while 59000 ms is under a minute
        // and reads 0 minutes. Each title has a space before the closing bracket.
        for ((ms, text) in listOf(5400000L to "1 hour 30 minutes", 3600000L to "1 hour", 1800000L to "30 minutes", 59000L to "0 minutes")) {
            receive(ms, true)
            assertEquals("Snooze ($text )", notification().actions[1].title)
        }
    }
}
