/*
 * Handles the cancel broadcast for the occurrence named by the occurrenceId extra, and does
 * nothing without it.
 */
package co.veldatec.qalarm.safetynet

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import co.veldatec.qalarm.alarm.AlarmStore

/** Clears the safety countdown for the occurrence and cancels its notification. */
class SafetyNetCancelReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val occ = intent?.getStringExtra("occurrenceId") ?: return
        AlarmStore.init(context)
        AlarmStore.putMeta("safetyCountdown:$occ", null)
        context.getSystemService(NotificationManager::class.java)
            .cancel((occ.hashCode() and 0xFFF) + 72_000)
    }
}
