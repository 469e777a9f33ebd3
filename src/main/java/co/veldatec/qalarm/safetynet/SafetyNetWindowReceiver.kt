/*
 * Receives the window alarm built by pendingWindow and passes its alarm and occurrence ids to
 * onWindowElapsed; if either extra is missing, it does nothing.
 */
package co.veldatec.qalarm.safetynet

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Fires when the not-acknowledged window elapses without an ack. */
class SafetyNetWindowReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val alarmId = intent?.getStringExtra("alarmId") ?: return
        val occId = intent.getStringExtra("occurrenceId") ?: return
        SafetyNetExecutor.onWindowElapsed(context, alarmId, occId)
    }
}
