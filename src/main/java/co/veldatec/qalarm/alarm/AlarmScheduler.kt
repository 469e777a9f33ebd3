/*
 * Registers alarms with the system AlarmManager. rescheduleAll walks every stored alarm; enabled
 * ones get their next fire time computed, an occurrence record created if new, and an alarm-clock
 * registration. Each alarm owns two broadcast slots keyed "fire:<id>" and "backup:<id>", hashed
 * into request codes, so a new registration in a slot replaces the old one and cancel clears both.
 * Snooze, backup re-ring and wake-check reuse the same PendingIntent builder, and every
 * rescheduleAll re-arms a canary six hours ahead.
 */
package co.veldatec.qalarm.alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

import co.veldatec.qalarm.MainActivity

import java.time.LocalDateTime
import java.time.ZoneId

object AlarmScheduler {
    /** Cancel and re-register the next occurrence for every enabled alarm, then arm the canary. */
    fun rescheduleAll(context: Context) {
        // A snoozed or ringing alarm keeps its pending snooze or backup re-ring while its
        // registration is still held; after a reboot it is gone and the alarm is scheduled anew.
        val held = AlarmStore.listOccurrences(200)
            .filter { it.state == OccurrenceState.snoozed || it.state == OccurrenceState.ringing }.map { it.alarmId }.toSet()
        // Cancelling before scheduling means disabled alarms lose any pending fire or backup
        // registration.
        AlarmStore.listAlarms().forEach { a ->
            if (a.id in held &&
                PendingIntent.getBroadcast(context, "fire:${a.id}".hashCode(), Intent(context, AlarmReceiver::class.java).setAction("co.veldatec.qalarm.action.FIRE"),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_NO_CREATE) != null) return@forEach
            cancel(context, a.id)
            if (a.enabled) scheduleNext(context, a)
        }
        scheduleCanary(context)
    }

    fun scheduleNext(context: Context, alarm: AlarmRecord) {
        // With no next fire time, nothing is registered and no occurrence is created.
        val fire = ScheduleMath.nextFireAt(alarm) ?: return
        val instant = fire.atZone(ZoneId.systemDefault()).toInstant().toString()
        // The instant is printed in UTC ISO form, so the same fire time always yields the same
        // occId across reschedules.
        val occId = "${alarm.id}:$instant"
        // An existing occurrence is kept, so rescheduling does not reset its state.
        if (AlarmStore.getOccurrence(occId) == null) {
            AlarmStore.upsertOccurrence(OccurrenceMachine.create(alarm.id, instant, occId))
        }
        setAlarmClock(context, alarm.id, occId, ScheduleMath.toEpochMillis(fire), alarm.label, backup = false)
        if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "Scheduled ${alarm.id} at $fire occ=$occId")
    }

    fun scheduleBackupRering(context: Context, alarmId: String, occId: String, delaySeconds: Long = 90) {
        // With the default delay, 90 s becomes 90_000 ms after now.
        val at = System.currentTimeMillis() + delaySeconds * 1000
        // The backup slot is separate from the fire slot, so a backup re-ring does not displace
        // the next regular fire.
        setExact(context, alarmId, occId, at, backup = true)
    }

    fun scheduleSnooze(context: Context, alarm: AlarmRecord, occ: Occurrence, minutes: Int) {
        val at = LocalDateTime.now().plusMinutes(minutes.toLong())
        // This uses the fire slot, so the snooze replaces whatever next-occurrence registration
        // the alarm had.
        setAlarmClock(context, alarm.id, occ.id, ScheduleMath.toEpochMillis(at), alarm.label, backup = false)
    }

    fun scheduleWakeCheck(context: Context, alarm: AlarmRecord, occ: Occurrence, minutes: Int) {
        // 60_000L makes the product a Long, so large minute values do not overflow Int.
        val at = System.currentTimeMillis() + minutes * 60_000L
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pi = pending(
            context,
            "wake:${occ.id}",
            WakeCheckReceiver::class.java,
            alarmId = alarm.id,
            occId = occ.id,
            backup = false,
        )
        // On Android 12+ without exact-alarm permission, this falls back to inexact delivery.
        setExactOrInexact(am, at, pi)
    }

    fun cancel(context: Context, alarmId: String) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // PendingIntent matching ignores extras, so a null occId still matches the registered
        // intent; the action (FIRE or BACKUP) must match.
        am.cancel(pending(context, "fire:$alarmId", AlarmReceiver::class.java, alarmId, null, false))
        am.cancel(pending(context, "backup:$alarmId", AlarmReceiver::class.java, alarmId, null, true))
    }

    // --- internals --------------------------------------------------------------

    /**
     * Schedule as an AlarmClock; showIntent opens the app.
     */
    private fun setAlarmClock(context: Context, alarmId: String, occId: String, triggerAt: Long, label: String?, backup: Boolean) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The show intent, keyed by the alarm id's hash, is what the system opens when the user
        // taps the alarm-clock indicator.
        val showIntent = PendingIntent.getActivity(
            context,
            alarmId.hashCode(),
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val fireIntent = pending(context, if (backup) "backup:$alarmId" else "fire:$alarmId", AlarmReceiver::class.java, alarmId, occId, backup)
        // Without exact-alarm permission on Android 12+, the alarm falls back to inexact delivery.
        if (exactAllowed(am)) {
            am.setAlarmClock(AlarmManager.AlarmClockInfo(triggerAt, showIntent), fireIntent)
        } else {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, fireIntent)
        }
    }

    private fun setExact(context: Context, alarmId: String, occId: String, triggerAt: Long, backup: Boolean) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pi = pending(context, if (backup) "backup:$alarmId" else "fire:$alarmId", AlarmReceiver::class.java, alarmId, occId, backup)
        setExactOrInexact(am, triggerAt, pi)
    }

    /** Reliability canary 6h ahead; its expected time is stored as meta. */
    private fun scheduleCanary(context: Context) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // 6 * 60 * 60_000 = 21_600_000 ms, which fits in Int before it is added to the Long.
        val at = System.currentTimeMillis() + 6 * 60 * 60_000
        // The fixed request code makes each arming replace the previous canary.
        val pi = PendingIntent.getBroadcast(
            context,
            9911,
            Intent(context, CanaryReceiver::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        setExactOrInexact(am, at, pi)
        AlarmStore.putMeta("canaryExpectedAt", at)
    }

    /** Exact when allowed; on Android 12+ without exact-alarm permission, inexact delivery instead. */
    fun setExactOrInexact(am: AlarmManager, triggerAt: Long, pi: PendingIntent) {
        if (exactAllowed(am)) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
        } else {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
        }
    }

    /** Exact alarms need no permission before Android 12; from then on, only with it. */
    private fun exactAllowed(am: AlarmManager) =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms()

    private fun pending(context: Context, requestKey: String, cls: Class<*>, alarmId: String, occId: String?, backup: Boolean): PendingIntent {
        val intent = Intent(context, cls).apply {
            // Distinct actions keep the fire and backup intents distinguishable to the receiver
            // and to PendingIntent matching.
            action = if (backup) "co.veldatec.qalarm.action.BACKUP" else "co.veldatec.qalarm.action.FIRE"
            putExtra("alarmId", alarmId)
            putExtra("occurrenceId", occId)
            putExtra("backup", backup)
        }
        return PendingIntent.getBroadcast(
            context,
            requestKey.hashCode(),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    private const val TAG = "QAlarmScheduler"
}
