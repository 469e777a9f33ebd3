/*
 * Receives the countdown alarm set by startCountdown and passes its alarm and occurrence ids to
 * fireNow; if either extra is missing, it does nothing.
 */
package co.veldatec.qalarm.safetynet

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Fires the safety net once the countdown ends. */
class SafetyNetFireReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val alarmId = intent?.getStringExtra("alarmId") ?: return
        val occId = intent.getStringExtra("occurrenceId") ?: return
        SafetyNetExecutor.fireNow(context, alarmId, occId)
    }
}
