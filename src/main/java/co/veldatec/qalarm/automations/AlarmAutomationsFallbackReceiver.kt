/*
 * Routes two kinds of broadcast by action. A receipt broadcast needs only the occurrence id and
 * goes to AlarmEventPublisher.onReceipt. Any other action is treated as the receipt timeout, which
 * also needs the alarm id and event type.
 */
package co.veldatec.qalarm.automations

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** The 30-second receipt timer and the companion app's receipt broadcast, told apart by action. */
class AlarmAutomationsFallbackReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        intent ?: return
        val occurrenceId = intent.getStringExtra("occurrenceId") ?: return
        if (intent.action == AlarmAutomationsContract.ACTION_ALARM_EVENT_RECEIPT) {
            AlarmEventPublisher.onReceipt(context, occurrenceId)
            return
        }
        // If either timeout extra is missing, the timeout is dropped without doing anything.
        val alarmId = intent.getStringExtra("alarmId") ?: return
        val eventType = intent.getStringExtra("eventType") ?: return
        AlarmEventPublisher.onReceiptTimeout(context, alarmId, occurrenceId, eventType)
    }
}
