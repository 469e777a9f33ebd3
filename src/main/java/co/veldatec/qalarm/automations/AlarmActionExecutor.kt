/*
 * Runs alarm actions named by a string with a JSON payload. Each handler looks up alarms and
 * occurrences in AlarmStore, writes changed copies back, reschedules through AlarmScheduler and
 * publishes events through AlarmEventPublisher. Every handler returns a JSON object with "ok" plus
 * either the affected record or an "error" code. Unknown action names get an error object rather
 * than an exception. AlarmStore is initialised before dispatch, so handlers can query it directly.
 */
package co.veldatec.qalarm.automations

import android.content.Context
import co.veldatec.qalarm.alarm.AlarmRecord
import co.veldatec.qalarm.alarm.AlarmSchedule
import co.veldatec.qalarm.alarm.AlarmScheduler
import co.veldatec.qalarm.alarm.AlarmStore
import co.veldatec.qalarm.alarm.BedtimeStore
import co.veldatec.qalarm.alarm.OccurrenceMachine
import co.veldatec.qalarm.alarm.OccurrenceState
import co.veldatec.qalarm.alarm.RingingService
import co.veldatec.qalarm.safetynet.SafetyNetExecutor
import java.time.Instant
import java.util.UUID
import org.json.JSONObject

object AlarmActionExecutor {
    fun perform(context: Context, action: String, payload: JSONObject): JSONObject {
        // Done on every call, before any handler runs, because each handler reads from AlarmStore.
        AlarmStore.init(context)
        return when (action) {
            "alarm.snooze" -> snooze(context, payload)
            "alarm.dismiss" -> dismiss(context, payload)
            "alarm.skip_next" -> skipNext(context, payload)
            "alarm.create" -> create(context, payload)
            "alarm.re_ring" -> reRing(context, payload)
            "alarm.set_enabled" -> setEnabled(context, payload)
            else -> JSONObject().put("ok", false).put("error", "Unsupported action: $action")
        }
    }

    private fun snooze(context: Context, payload: JSONObject): JSONObject {
        // optString gives an empty string for an absent key, so an absent id and a blank id both
        // take the early return with missing_occurrenceId.
        val occurrenceId = payload.optString("occurrenceId").ifBlank { return missing("occurrenceId") }
        val occurrence = AlarmStore.getOccurrence(occurrenceId) ?: return missing("occurrence")
        val alarm = AlarmStore.get(occurrence.alarmId) ?: return missing("alarm")
        // The limit is checked before the state, so an occurrence already at its limit reports
        // snooze_limit even when it is not ringing.
        if (occurrence.snoozeCount >= alarm.snoozeMax) return JSONObject().put("ok", false).put("error", "snooze_limit")
        if (occurrence.state !in listOf(OccurrenceState.ringing, OccurrenceState.timed_out)) {
            return JSONObject().put("ok", false).put("error", "not_ringing")
        }
        val snoozed = OccurrenceMachine.transition(occurrence, OccurrenceState.snoozed)
        // The saved snoozed copy feeds the wait below. For example, with snoozeMinutes 10 and
        // decreasing snooze on, a snoozeCount of 1 gives 10 minutes, 3 gives 8, and 12 gives -1,
        // which is raised to 1.
        AlarmStore.upsertOccurrence(snoozed)
        // With decreasing snooze, each further snooze is one minute shorter, but never below one minute.
        val waitMinutes = if (alarm.decreasingSnooze) {
            (alarm.snoozeMinutes - snoozed.snoozeCount + 1).coerceAtLeast(1)
        } else alarm.snoozeMinutes
        // Ringing is stopped before the snooze is scheduled.
        RingingService.stop(context)
        AlarmScheduler.scheduleSnooze(context, alarm, snoozed, waitMinutes)
        AlarmEventPublisher.publish(context, "alarm.snoozed", alarm, snoozed)
        return JSONObject().put("ok", true).put("occurrence", snoozed.toJson())
    }

    private fun dismiss(context: Context, payload: JSONObject): JSONObject {
        val occurrenceId = payload.optString("occurrenceId").ifBlank { return missing("occurrenceId") }
        val occurrence = AlarmStore.getOccurrence(occurrenceId) ?: return missing("occurrence")
        // Unlike snooze, a missing alarm does not abort. The occurrence is still dismissed, and
        // only the events and the rescheduling are skipped.
        val alarm = AlarmStore.get(occurrence.alarmId)
        // Only ringing, snoozed or timed_out occurrences are moved to dismissed, stored, and have
        // their safety net and receipt timeout cancelled by occurrence id. Any other occurrence is
        // returned unchanged, but ringing is still stopped and the alarm still rescheduled.
        val updated = if (occurrence.state in listOf(OccurrenceState.ringing, OccurrenceState.snoozed, OccurrenceState.timed_out)) {
            OccurrenceMachine.transition(occurrence, OccurrenceState.dismissed, note = "qautomate").also { AlarmStore.upsertOccurrence(it); SafetyNetExecutor.cancel(context, it.id); AlarmEventPublisher.cancelReceiptTimeout(context, it.id) }
        } else occurrence
        RingingService.stop(context)
        if (alarm != null) {
            AlarmEventPublisher.publish(context, "alarm.dismissed", alarm, updated)
            // Both events are published for the same occurrence.
            AlarmEventPublisher.publish(context, "alarm.acknowledged", alarm, updated)
            // skipNext is cleared and stored before scheduleNext reads the record.
            val next = alarm.copy(skipNext = false, updatedAt = Instant.now().toString())
            AlarmStore.upsert(next)
            AlarmScheduler.scheduleNext(context, next)
        }
        return JSONObject().put("ok", true).put("occurrence", updated.toJson())
    }

    private fun skipNext(context: Context, payload: JSONObject): JSONObject {
        val alarmId = payload.optString("alarmId").ifBlank { return missing("alarmId") }
        val alarm = AlarmStore.get(alarmId) ?: return missing("alarm")
        // The flag is stored before scheduling, so scheduleNext sees skipNext set.
        val skipped = alarm.copy(skipNext = true, updatedAt = Instant.now().toString())
        AlarmStore.upsert(skipped)
        // Any pending schedule is cancelled first; a new one is made only for an enabled alarm.
        AlarmScheduler.cancel(context, alarmId)
        if (skipped.enabled) AlarmScheduler.scheduleNext(context, skipped)
        // A new occurrence, keyed with the alarm id and the current millisecond time, is recorded
        // straight away as skipped so the skip has an occurrence to publish with.
        val occurrence = OccurrenceMachine.create(alarmId, Instant.now().toString(), "skip:$alarmId:${System.currentTimeMillis()}")
        val skippedOccurrence = OccurrenceMachine.transition(occurrence, OccurrenceState.skipped, note = "qautomate skip_next")
        AlarmStore.upsertOccurrence(skippedOccurrence)
        AlarmEventPublisher.publish(context, "alarm.skipped", skipped, skippedOccurrence)
        return JSONObject().put("ok", true).put("alarm", skipped.toJson())
    }

    private fun create(context: Context, payload: JSONObject): JSONObject {
        val now = Instant.now().toString()
        // A blank or absent id gets a generated "alarm_" plus random UUID id.
        val id = payload.optString("id").ifBlank { "alarm_${UUID.randomUUID()}" }
        val hour = payload.optInt("hour", -1)
        val minute = payload.optInt("minute", -1)
        // optInt defaults to -1, so a missing hour or minute fails the range check, as does hour
        // 24 or minute 60.
        if (hour !in 0..23 || minute !in 0..59) return JSONObject().put("ok", false).put("error", "hour/minute required")
        // kind falls back to "once" when absent or blank. daysOfWeek is always 1 to 5, whatever
        // the payload holds.
        val schedule = AlarmSchedule(
            kind = payload.optString("kind", "once").ifBlank { "once" },
            hour = hour,
            minute = minute,
            date = payload.optString("date").ifBlank { null },
            weekdays = listOf(1, 2, 3, 4, 5),
            holidayPolicy = payload.optString("holidayPolicy", "ring"),
        )
        val alarm = AlarmRecord(
            id = id,
            label = payload.optString("label", "Alarm"),
            enabled = payload.optBoolean("enabled", true),
            schedule = schedule,
            createdAt = now,
            updatedAt = now,
        )
        // The record returned by upsert, not the local one, is scheduled and returned.
        val saved = AlarmStore.upsert(alarm)
        if (saved.enabled) AlarmScheduler.scheduleNext(context, saved)
        return JSONObject().put("ok", true).put("alarm", saved.toJson())
    }

    private fun reRing(context: Context, payload: JSONObject): JSONObject {
        val alarmId = payload.optString("alarmId").ifBlank { return missing("alarmId") }
        val occurrenceId = payload.optString("occurrenceId")
        val alarm = AlarmStore.get(alarmId) ?: return missing("alarm")
        // A given occurrenceId must exist. Without one, a new occurrence is created and stored
        // already in the ringing state.
        val occurrence = if (occurrenceId.isNotBlank()) {
            AlarmStore.getOccurrence(occurrenceId) ?: return missing("occurrence")
        } else {
            val created = OccurrenceMachine.create(alarmId, Instant.now().toString())
            val ringing = OccurrenceMachine.transition(created, OccurrenceState.ringing)
            AlarmStore.upsertOccurrence(ringing)
            ringing
        }
        // Ring again immediately by scheduling a zero-minute snooze.
        AlarmScheduler.scheduleSnooze(context, alarm.copy(snoozeMinutes = 0), occurrence, 0)
        // Only the occurrence id is returned, not the full record.
        return JSONObject().put("ok", true).put("occurrenceId", occurrence.id)
    }

    private fun setEnabled(context: Context, payload: JSONObject): JSONObject {
        val alarmId = payload.optString("alarmId").ifBlank { return missing("alarmId") }
        // has() separates an absent key from an explicit false, which optBoolean would both read
        // as false.
        if (!payload.has("enabled")) return missing("enabled")
        val enabled = runCatching { payload.getBoolean("enabled") }.getOrNull() ?: return missing("enabled")
        val alarm = AlarmStore.get(alarmId) ?: return missing("alarm")
        val updated = alarm.copy(enabled = enabled, updatedAt = Instant.now().toString())
        AlarmStore.upsert(updated)
        // Always cancelled, then rescheduled only when enabling, so disabling leaves nothing
        // scheduled.
        AlarmScheduler.cancel(context, alarmId)
        if (enabled) AlarmScheduler.scheduleNext(context, updated)
        BedtimeStore.reschedule(context)
        return JSONObject().put("ok", true).put("alarm", updated.toJson())
    }

    /**
     * Builds the error object, e.g. "alarm" gives "missing_alarm".
     */
    private fun missing(what: String): JSONObject =
        JSONObject().put("ok", false).put("error", "missing_$what")
}
