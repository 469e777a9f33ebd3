/*
 * Keeps bedtime settings as a JSON string in SharedPreferences and arms one AlarmManager broadcast
 * for the reminder. save stores the settings and then calls reschedule. reschedule cancels the
 * previous PendingIntent and, if the feature is enabled, derives bedtime from the earliest next
 * fire time among enabled alarms. When the broadcast arrives, BedtimeReceiver calls onBedtime,
 * which posts a notification and may switch on priority-only Do Not Disturb. reschedule reads
 * AlarmStore, so AlarmStore.init must have run first.
 */
package co.veldatec.qalarm.alarm

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import androidx.core.app.NotificationCompat
import org.json.JSONObject
import java.time.LocalDateTime
import java.time.ZoneId

/**
 * Bedtime reminders: given a target sleep length and the next alarm, fires a wind-down
 * notification at bedtime and optionally switches Do Not Disturb on.
 */
object BedtimeStore {
    private const val PREFS = "qalarm_bedtime"
    private const val KEY = "settings"
    private const val CHANNEL = "qalarm_bedtime"
    /**
     * Serves as both the PendingIntent request code and the notification id. Because pending()
     * always uses the same code and intent, cancel matches the previously armed reminder.
     */
    private const val REQ = 77001

    data class Settings(
        val enabled: Boolean = false,
        val sleepHours: Double = 7.5,
        val remindMinutesBefore: Int = 30,
        val enableDnd: Boolean = false,
        val sunrise: Boolean = true,
    ) {
        fun toJson(): JSONObject = JSONObject()
            .put("enabled", enabled).put("sleepHours", sleepHours)
            .put("remindMinutesBefore", remindMinutesBefore).put("enableDnd", enableDnd)
            .put("sunrise", sunrise)

        companion object {
            // A null object or a missing key falls back to the same defaults as the constructor.
            fun from(o: JSONObject?): Settings = Settings(
                enabled = o?.optBoolean("enabled", false) ?: false,
                sleepHours = o?.optDouble("sleepHours", 7.5) ?: 7.5,
                remindMinutesBefore = o?.optInt("remindMinutesBefore", 30) ?: 30,
                enableDnd = o?.optBoolean("enableDnd", false) ?: false,
                sunrise = o?.optBoolean("sunrise", true) ?: true,
            )
        }
    }

    fun settings(context: Context): Settings {
        val prefs = prefs(context)
        val raw = prefs.getString(KEY, null) ?: return Settings()
        // A missing value yields default settings, and unparseable JSON becomes null, which from()
        // also turns into defaults.
        return Settings.from(runCatching { JSONObject(raw) }.getOrNull())
    }

    fun save(context: Context, settings: Settings) {
        prefs(context).edit().putString(KEY, settings.toJson().toString()).apply()
        reschedule(context)
    }

    /** Schedule a one-shot "bedtime" reminder relative to the next enabled alarm. */
    fun reschedule(context: Context) {
        val am = context.getSystemService(AlarmManager::class.java)
        val pi = pending(context)
        // The cancel happens before any early return, so disabling the feature or having no alarms
        // leaves nothing armed.
        am.cancel(pi)
        val s = settings(context)
        if (!s.enabled) return
        val enabledAlarms = AlarmStore.listAlarms().filter { it.enabled }
        // Uses the earliest next fire time; returns if no enabled alarm produces one.
        val nextAlarm = enabledAlarms.mapNotNull { ScheduleMath.nextFireAt(it) }.minOrNull() ?: return
        // Example: next alarm 07:00, sleepHours 7.5 (450 minutes) and remindMinutesBefore 30 give
        // 23:00 and then 22:30 the previous evening. The toLong conversion drops any fraction of a
        // minute.
        val bedtime = nextAlarm
            .minusMinutes((s.sleepHours * 60).toLong())
            .minusMinutes(s.remindMinutesBefore.toLong())
        // If the computed bedtime has already passed, no reminder is armed until the next
        // reschedule.
        if (bedtime.isBefore(LocalDateTime.now(ZoneId.systemDefault()))) return
        val trigger = bedtime
            .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        // On Android 12 and later without exact-alarm permission, this falls back to an inexact
        // alarm that the system may deliver late.
        AlarmScheduler.setExactOrInexact(am, trigger, pi)
    }

    fun onBedtime(context: Context) {
        val s = settings(context)
        ensureChannel(context)
        val nm = context.getSystemService(NotificationManager::class.java)
        val n = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle("Bedtime")
            .setContentText("Wind down so you get about ${s.sleepHours} h before your next alarm.")
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .build()
        nm.notify(REQ, n)
        // Do Not Disturb is attempted only after the notification has been posted.
        if (s.enableDnd) tryEnableDnd(context)
    }

    private fun tryEnableDnd(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java)
        if (!nm.isNotificationPolicyAccessGranted) {
            // Ask for the special access instead of silently failing.
            runCatching {
                // A failed launch is swallowed by runCatching, and Do Not Disturb is left
                // unchanged this time.
                context.startActivity(Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            return
        }
        // Priority-only Do Not Disturb.
        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY)
    }

    private fun pending(context: Context): PendingIntent = PendingIntent.getBroadcast(
        context, REQ, Intent(context, BedtimeReceiver::class.java),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    private fun ensureChannel(context: Context) {
        // Notification channels exist only from Android O onward; creating an existing channel id
        // again does not add a second channel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, "Bedtime", NotificationManager.IMPORTANCE_DEFAULT)
        )
    }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
