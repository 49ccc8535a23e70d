/*
 * Runs a countdown for wearing a mask and raises a notification when it ends. A broadcast whose
 * "is_alarm" extra is false starts the countdown: it schedules an exact wake-up alarm at now plus
 * the TIME extra and stores the start time and length in preferences. When that alarm fires, the
 * same receiver gets "is_alarm" true and posts a notification. The notification's snooze action
 * sends "is_alarm" false with the same length, so the cycle starts again. A broadcast with
 * "cancel_alarm" set to true removes the scheduled alarm and does nothing else.
 */
package com.raltalin.weecare.activity.main

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import com.raltalin.weecare.R
import com.raltalin.weecare.WEContext
import com.raltalin.weecare.preferences.PrefsHandler
import java.util.Date
import java.util.concurrent.TimeUnit

class TimerReceiver : BroadcastReceiver() {
    private var alarmManager: AlarmManager? = null
    private var pendingIntent: PendingIntent? = null
    private var timer: Long = 0

    /**
     * The "cancel_alarm" check comes first because such broadcasts may carry no TIME or "is_alarm"
     * extras, which the casts below would need.
     */
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.hasExtra("cancel_alarm")) {
            if (intent.extras?.get("cancel_alarm") as Boolean) {
                cancelAlarm()
            }
            return
        }
        // TIME is the countdown length in milliseconds, not a point in time; it is also used when
        // formatting the notification text.
        timer = intent.extras?.get(PutOnMaskActivity.TIME) as Long

        if (intent.extras?.get("is_alarm") as Boolean) {
            alarmManager?.cancel(pendingIntent)
            createAndSendNotification(timer)
        } else {
            startAlarmManager(timer)
            // Storing the start moment together with the length lets other code work out how much
            // time is left, as start plus length minus now.
            PrefsHandler.setLongPref(PrefsHandler.LongPref.START_TIMER_MASK, Date().time)
            PrefsHandler.setLongPref(PrefsHandler.LongPref.VALUE_TIMER_MASK, timer)

        }
    }

    @SuppressLint("UnsupportedChronoUnit")
    private fun startAlarmManager(timer: Long) {
        alarmManager =
            WEContext.get().getSystemService(Context.ALARM_SERVICE) as AlarmManager

        val myIntent = Intent(WEContext.get(), TimerReceiver::class.java)
        myIntent.putExtra("is_alarm", true)
        myIntent.putExtra(PutOnMaskActivity.TIME, timer)


        // Request code 0 and the TimerReceiver target make this the same PendingIntent that
        // cancelAlarm builds. Extras are not part of PendingIntent matching, and
        // FLAG_UPDATE_CURRENT only swaps in the new TIME value.
        val pendingIntent = PendingIntent.getBroadcast(WEContext.get(), 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Any pending countdown is cancelled before the new one is set, so restarting or snoozing
        // never leaves two alarms.
        alarmManager?.cancel(pendingIntent)
        // RTC_WAKEUP uses wall-clock milliseconds. For example, a 30-minute timer (1800000) set at
        // time T fires at T + 1800000, even if the device is asleep.
        alarmManager?.setExact(AlarmManager.RTC_WAKEUP, timer + Date().time, pendingIntent)
    }

    private fun cancelAlarm() {
        alarmManager =
            WEContext.get().getSystemService(Context.ALARM_SERVICE) as AlarmManager

        val myIntent = Intent(WEContext.get(), TimerReceiver::class.java)
        myIntent.putExtra("is_alarm", true)
        myIntent.putExtra(PutOnMaskActivity.TIME, timer)

        // This rebuilds the alarm's PendingIntent with the same target and request code so that
        // cancel matches it, whatever TIME value is attached.
        val pendingIntent = PendingIntent.getBroadcast(WEContext.get(), 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager?.cancel(pendingIntent)
    }


    @SuppressLint("UnsupportedChronoUnit", "LaunchActivityFromNotification")
    private fun createAndSendNotification(timer: Long) {
        val notificationManager =
            WEContext.get().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Notification channels exist only on API 26 and later. Creating a channel with an
        // existing id again leaves the existing channel in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel =
                NotificationChannel(
                    "some_channel_id",
                    "Some Channel",
                    NotificationManager.IMPORTANCE_MAX
                )
            notificationManager.createNotificationChannel(notificationChannel)
        }

        val myIntent = Intent(WEContext.get(), MainActivity::class.java)
        // These flags open MainActivity in a fresh task with nothing else on its back stack.
        myIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

        val notificationId = (Math.random() % 10).toInt()

        val pendingIntent = PendingIntent.getActivity(
            WEContext.get(),
            0, myIntent, 0
        )


        val snoozeIntent = Intent(WEContext.get(), TimerReceiver::class.java)
        snoozeIntent.putExtra("is_alarm", false)
        snoozeIntent.putExtra(PutOnMaskActivity.TIME, timer)

        // Request code 1 keeps the snooze intent apart from the alarm's request code 0.
        // FLAG_CANCEL_CURRENT replaces any earlier snooze intent and its extras.
        val snoozePendingIntent = PendingIntent.getBroadcast(
            WEContext.get(), 1,
            snoozeIntent, PendingIntent.FLAG_CANCEL_CURRENT
        );

        val stringTimer = getStringTimer(timer)

        val snoozeText = WEContext.get().getString(R.string.snooze) + " (" + stringTimer + " )"


        val builder =
            NotificationCompat.Builder(WEContext.get(), "some_channel_id")
                .setSmallIcon(R.mipmap.logo)
                .setContentTitle(WEContext.get().getString(R.string.notification_title))
                .setContentText(WEContext.get().getString(R.string.notification_text, stringTimer))
                .setVibrate(longArrayOf(1000L, 1000L, 1000L))
                .setSound(
                    RingtoneManager.getDefaultUri(
                        RingtoneManager.TYPE_NOTIFICATION
                    )
                )
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .addAction(
                    R.mipmap.logo, WEContext.get().getString(R.string.stop_timer),
                    pendingIntent
                )
                .addAction(R.mipmap.logo, snoozeText, snoozePendingIntent)


        val notification: Notification = builder.build()


        notificationManager.notify(notificationId, notification)


    }

    /**
     * Turns milliseconds into hours plus leftover minutes and drops any zero part. For example,
     * 5400000 gives "1 hour 30 minutes", 3600000 gives "1 hour" and 1800000 gives "30 minutes".
     * Seconds are truncated.
     */
    private fun getStringTimer(timer: Long): String {
        val hours = TimeUnit.MILLISECONDS.toHours(timer)
        val minutes = TimeUnit.MILLISECONDS.toMinutes(timer - TimeUnit.HOURS.toMillis(hours))
        var result = hours.toString() + " " + WEContext.get().getString(R.string.hour) + " "
        result += minutes.toString() + " " + WEContext.get().getString(R.string.minutes)

        if (minutes == 0L) {
            result = hours.toString() + " " + WEContext.get().getString(R.string.hour)
        }

        // This check runs last, so a zero timer produces "0 minutes" rather than "0 hour".
        if (hours == 0L) {
            result = "$minutes " + WEContext.get().getString(R.string.minutes)
        }

        return result
    }
}
