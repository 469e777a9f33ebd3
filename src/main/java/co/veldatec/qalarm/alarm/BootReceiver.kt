/*
 * On any broadcast that carries an action, this initialises AlarmStore and first marks occurrences
 * whose ring time passed as could_not_fire. It then rearms all alarms and the bedtime reminder,
 * and passes the action to ReliabilityMonitor.
 */
package co.veldatec.qalarm.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import co.veldatec.qalarm.automations.AlarmEventPublisher
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId

/**
 * Reschedules alarms and bedtime reminders when a system broadcast with an action arrives
 * (e.g. after boot).
 */
class BootReceiver : BroadcastReceiver() {
    companion object { const val TAG = "QAlarmBoot" }
    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent or a missing action ends the call before any store or scheduling work.
        val action = intent?.action ?: return
        // The debug line is built only when debug logging is enabled for this tag.
        if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "Reschedule trigger $action")
        AlarmStore.init(context)
        // Alarms whose ring time passed while the phone was off are recorded as could_not_fire
        // instead of ringing late.
        markMissedWhileOff(context)
        AlarmScheduler.rescheduleAll(context)
        // Re-arm bedtime reminders.
        BedtimeStore.reschedule(context)
        ReliabilityMonitor.onBootOrTimeChange(context, action)
    }

    /**
     * An enabled alarm's pending occurrence whose scheduled time is more than a minute in the
     * past is marked `could_not_fire`, recorded in meta, and emitted to the Automations hook.
     */
    private fun markMissedWhileOff(context: Context) {
        val now = LocalDateTime.now()
        for (record in AlarmStore.listAlarms()) {
            if (!record.enabled) continue
            // For each enabled alarm, the file is reread and only the 100 newest occurrences are
            // checked, so older pending entries are skipped.
            for (occurrence in AlarmStore.listOccurrences(100)) {
                if (occurrence.alarmId != record.id) continue
                if (occurrence.state != OccurrenceState.scheduled && occurrence.state != OccurrenceState.pre_alarm) continue
                // Occurrences with an unparseable scheduledAt are skipped rather than failing the
                // loop.
                val at = runCatching { Instant.parse(occurrence.scheduledAt) }.getOrNull() ?: continue
                // Example: at 07:05, an occurrence at 07:03:30 is before 07:04 and is marked
                // missed, while one at 07:04:30 is left alone.
                if (!LocalDateTime.ofInstant(at, ZoneId.systemDefault()).isBefore(now.minusMinutes(1))) continue
                val missed = OccurrenceMachine.transition(
                    occurrence, OccurrenceState.could_not_fire, note = "phone off or app stopped at ring time"
                )
                AlarmStore.upsertOccurrence(missed)
                // Remember the most recent missed alarm.
                AlarmStore.putMeta("lastCouldNotFire", "${record.label} scheduled ${occurrence.scheduledAt}")
                // Automations hook — emit for could_not_fire without running the alarm.
                AlarmEventPublisher.publish(context, "alarm.could_not_fire", record, missed)
            }
        }
    }
}
