/*
 * Handles alarm broadcasts. It loads the alarm and occurrence named in the intent extras and
 * starts RingingService for them. A BACKUP broadcast re-rings only an occurrence that is still
 * ringing. A normal fire moves the occurrence to ringing, saves it, publishes alarm.ringing, arms
 * the safety-net acknowledgement window and schedules the alarm's next occurrence, in that order.
 */
package co.veldatec.qalarm.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import co.veldatec.qalarm.automations.AlarmEventPublisher
import co.veldatec.qalarm.safetynet.SafetyNetExecutor

/** Rings an alarm when its FIRE (or BACKUP re-ring) registration from AlarmScheduler arrives. */
class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // The store is initialized here as well, so it is ready whichever way the process was
        // started.
        AlarmStore.init(context)
        intent ?: return
        // A missing extra or an unknown id ends the broadcast without doing anything.
        val alarm = intent.getStringExtra("alarmId")?.let { AlarmStore.get(it) } ?: return
        val occ = intent.getStringExtra("occurrenceId")?.let { AlarmStore.getOccurrence(it) } ?: return
        // A BACKUP broadcast never changes state or publishes; it only restarts the sound of an
        // occurrence that is still ringing.
        if (intent.action == "co.veldatec.qalarm.action.BACKUP") {
            if (occ.state == OccurrenceState.ringing) startRinging(context, alarm.id, occ.id)
            return
        }
        // A re-ring (alarm.re_ring, the safety net's louder re-ring) fires an occurrence that
        // cannot become ringing again: it rings without a new state.
        if (!OccurrenceMachine.canTransition(occ.state, OccurrenceState.ringing)) {
            startRinging(context, alarm.id, occ.id)
            return
        }
        // The transition records the note "fired" in the occurrence history.
        val ringing = OccurrenceMachine.transition(occ, OccurrenceState.ringing, note = "fired")
        AlarmStore.upsertOccurrence(ringing)
        startRinging(context, alarm.id, ringing.id)
        AlarmEventPublisher.publish(context, "alarm.ringing", alarm, ringing)
        SafetyNetExecutor.scheduleNotAcknowledgedWindow(context, alarm, ringing)
        AlarmScheduler.scheduleNext(context, alarm)
    }

    private fun startRinging(context: Context, alarmId: String, occurrenceId: String) {
        val service = Intent(context, RingingService::class.java)
            .putExtra("alarmId", alarmId)
            .putExtra("occurrenceId", occurrenceId)
        // From API 26 a background start has to be a foreground-service start, and the service
        // must then call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(service)
        } else {
            context.startService(service)
        }
    }
}
