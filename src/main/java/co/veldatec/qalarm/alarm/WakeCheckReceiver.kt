/*
 * Handles a broadcast carrying alarmId and occurrenceId, and restarts RingingService with a
 * wakeCheck flag when the stored occurrence is in the dismissed state.
 */
package co.veldatec.qalarm.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

/** Re-rings an alarm as a wake check after it was dismissed. */
class WakeCheckReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // A missing intent or either missing id ends the call silently, and no service is started.
        intent ?: return
        val alarmId = intent.getStringExtra("alarmId") ?: return
        val occurrenceId = intent.getStringExtra("occurrenceId") ?: return

        val occ = AlarmStore.getOccurrence(occurrenceId)
        // Only re-ring if they actually dismissed.
        if (occ == null || occ.state != OccurrenceState.dismissed) return

        val service = Intent(context, RingingService::class.java).apply {
            putExtra("alarmId", alarmId)
            putExtra("occurrenceId", occurrenceId)
            putExtra(RingingService.EXTRA_WAKE_CHECK, true)
        }
        // From Android O onward, a service launched from the background must be started as a
        // foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(service)
        } else {
            context.startService(service)
        }
    }
}
