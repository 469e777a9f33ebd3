/*
 * Builds the app's notifications on two channels. Ringing and wake-check alerts go to a
 * high-importance ringing channel, and could-not-fire warnings go to a default-importance status
 * channel. The ringing and wake-check notifications come from one private builder that differs
 * only in title and the wakeCheck extra; both open RingingActivity as their tap and full-screen
 * intent. notifyCouldNotFire creates the channels itself, but the two foreground builders do not,
 * so on Android O and later ensureChannels must already have run before their notifications are
 * posted.
 */
package co.veldatec.qalarm.alarm

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import co.veldatec.qalarm.R

/** Notification channels and the notifications the ringing, wake check and warnings post. */
object AlarmNotifier {
    /**
     * Channel ids; FlowTest reads "qalarm_ringing" back as the ringing notification's channelId.
     */
    private const val STATUS = "qalarm_status"
    private const val RINGING = "qalarm_ringing"

    fun ensureChannels(context: Context) {
        // Channels exist only from API 26, so older versions return without creating anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(NotificationManager::class.java)
        // Creating a channel whose id already exists does not fail, which lets this run before
        // every post.
        nm.createNotificationChannel(
            NotificationChannel(RINGING, context.getString(R.string.ringing_channel_name), NotificationManager.IMPORTANCE_HIGH)
                .apply { description = context.getString(R.string.ringing_channel_desc) }
        )
        nm.createNotificationChannel(
            NotificationChannel(STATUS, context.getString(R.string.status_channel_name), NotificationManager.IMPORTANCE_DEFAULT)
                .apply { description = context.getString(R.string.status_channel_desc) }
        )
    }

    fun ringingNotification(context: Context, alarm: AlarmRecord, occurrenceId: String): Notification =
        foreground(context, alarm, occurrenceId, false, alarm.label)

    fun wakeCheckNotification(context: Context, alarm: AlarmRecord, occurrenceId: String): Notification =
        foreground(context, alarm, occurrenceId, true, "Wake check: ${alarm.label}")

    /**
     * Posts a warning that the user can dismiss, on the status channel.
     */
    fun notifyCouldNotFire(context: Context, message: String) {
        ensureChannels(context)
        val n = NotificationCompat.Builder(context, STATUS)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(message)
            .setAutoCancel(true)
            .build()
        // The id is the message's hash. Posting the same text again replaces the earlier warning,
        // while different texts normally stack as separate notifications.
        context.getSystemService(NotificationManager::class.java).notify(message.hashCode(), n)
    }

    /**
     * Builds an ongoing, max-priority alarm-category notification tied to one occurrence.
     */
    private fun foreground(context: Context, alarm: AlarmRecord, occurrenceId: String, wakeCheck: Boolean, title: String): Notification {
        // The request code is the occurrence id's hash, so each occurrence gets its own
        // PendingIntent. FLAG_UPDATE_CURRENT refreshes the extras when the same occurrence is
        // posted again, for example when its wake check follows the ringing.
        val screen = PendingIntent.getActivity(
            context,
            occurrenceId.hashCode(),
            Intent(context, RingingActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("alarmId", alarm.id)
                .putExtra("occurrenceId", occurrenceId)
                .putExtra(RingingService.EXTRA_WAKE_CHECK, wakeCheck),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Ongoing keeps the alert from being swiped away while ringing. The same intent serves as
        // both the tap action and the full-screen intent, so the ringing screen can open over the
        // lock screen where the system allows it.
        return NotificationCompat.Builder(context, RINGING)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle(title)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setOngoing(true)
            .setContentIntent(screen)
            .setFullScreenIntent(screen, true)
            .build()
    }
}
