/*
 * Sends each alarm event as a JSON broadcast to one fixed package, and makes sure that the two
 * escalation types, alarm.not_acknowledged and alarm.wake_check_failed, always lead to
 * SafetyNetExecutor.startCountdown by some path. When the integration is off, nothing is
 * subscribed, or the broadcast throws, the countdown starts at once; otherwise publish arms a
 * 30-second exact alarm. Either onReceipt cancels that alarm and stores a receipt timestamp, or
 * the fallback receiver calls onReceiptTimeout, which starts the countdown only if no receipt was
 * stored. The two methods coordinate through AlarmStore meta keys
 * "automationsReceipt:<occurrenceId>" and "automationsFallback:<occurrenceId>".
 */
package co.veldatec.qalarm.automations

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log

import co.veldatec.qalarm.alarm.AlarmRecord
import co.veldatec.qalarm.alarm.AlarmScheduler
import co.veldatec.qalarm.alarm.AlarmStore
import co.veldatec.qalarm.alarm.Occurrence
import co.veldatec.qalarm.safetynet.SafetyNetExecutor

import java.time.Instant

import org.json.JSONObject

/**
 * Publishes alarm lifecycle events to qAutomate.
 *
 * For not-acknowledged and wake-check-failed events it also arms a receipt timeout,
 * or starts the safety-net countdown directly when qAutomate is not involved.
 */
object AlarmEventPublisher {
    /**
     * Shared log tag; every log call below is guarded by isLoggable, so nothing is written unless
     * that level is enabled for this tag.
     */
    private const val TAG = "QAlarmAutomations"

    fun publish(
        context: Context,
        eventType: String,
        alarm: AlarmRecord,
        occ: Occurrence,
        extras: Map<String, Any?> = emptyMap(),
    ) {
        AlarmStore.init(context)
        val integrationEnabled = AlarmSubscriptionStore.isIntegrationEnabled(context)
        // With the integration off nothing is broadcast; only the two escalation types start the
        // countdown, and other event types are dropped.
        if (!integrationEnabled) {
            if (eventType == "alarm.not_acknowledged" || eventType == "alarm.wake_check_failed")
                SafetyNetExecutor.startCountdown(context, alarm, occ)
            return
        }

        // A subscription under "*" matches this event type for every alarm.
        val subscribed = AlarmSubscriptionStore.isSubscribed(context, alarm.id, eventType) ||
            AlarmSubscriptionStore.isSubscribed(context, "*", eventType)
        if (!subscribed) {
            // Not subscribed: safety-net-only path (no qAutomate involvement).
            if (eventType == "alarm.not_acknowledged" || eventType == "alarm.wake_check_failed")
                SafetyNetExecutor.startCountdown(context, alarm, occ)
            return
        }

        val payload = JSONObject()
            .put("schema", AlarmAutomationsContract.EVENT_SCHEMA)
            .put("version", AlarmAutomationsContract.EVENT_VERSION)
            .put("type", eventType)
            .put("alarmId", alarm.id)
            .put("occurrenceId", occ.id)
            .put("label", alarm.label)
            .put("scheduledAt", occ.scheduledAt)
            .put("ringCount", occ.ringCount)
            .put("snoozeCount", occ.snoozeCount)
            .put("state", occ.state.name)
            .put("publishedAt", Instant.now().toString())
        // Extras are added last and can overwrite base fields such as "type"; null values are
        // skipped, so {"reason":"x","note":null} adds only reason.
        for ((k, v) in extras) if (v != null) payload.put(k, v)

        // setPackage limits delivery to that one package, and the permission passed to
        // sendBroadcast means only a receiver holding it gets the event.
        val intent = Intent(AlarmAutomationsContract.ACTION_ALARM_EVENT)
            .setPackage(AlarmAutomationsContract.QAUTOMATE_PACKAGE)
            .putExtra("payload", payload.toString())

        try {
            context.sendBroadcast(intent, AlarmAutomationsContract.EVENT_PERMISSION)
            if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "published $eventType occ=${occ.id}")
        } catch (e: Exception) {
            if (Log.isLoggable(TAG, Log.WARN)) Log.w(TAG, "broadcast failed", e)
            // When the broadcast fails, escalation types go straight to the countdown and no
            // receipt timer is armed.
            if (eventType == "alarm.not_acknowledged" || eventType == "alarm.wake_check_failed") {
                SafetyNetExecutor.startCountdown(context, alarm, occ)
                return
            }
        }

        // Arm the 30-second receipt timer.
        if (eventType == "alarm.not_acknowledged" || eventType == "alarm.wake_check_failed")
            scheduleReceiptTimeout(context, alarm.id, occ.id, eventType)
    }

    /** Records that qAutomate confirmed receipt of the event and cancels the receipt timer. */
    fun onReceipt(context: Context, occurrenceId: String) {
        AlarmStore.init(context)
        cancelReceiptTimeout(context, occurrenceId)
        AlarmStore.putMeta("automationsReceipt:$occurrenceId", System.currentTimeMillis())
        if (Log.isLoggable(TAG, Log.INFO)) Log.i(TAG, "qAutomate receipt for $occurrenceId")
    }

    /** Called by [AlarmAutomationsFallbackReceiver] when the 30-second timer fires. */
    fun onReceiptTimeout(context: Context, alarmId: String, occurrenceId: String, eventType: String) {
        AlarmStore.init(context)
        val meta = AlarmStore.meta()
        // Any positive timestamp means a receipt arrived; a missing key yields the -1 default,
        // which lets the fallback run.
        if (meta.optLong("automationsReceipt:$occurrenceId", -1L) > 0L) return

        // The fallback record is written before the alarm and occurrence lookups, so it remains
        // even when either is gone and no countdown starts.
        AlarmStore.putMeta(
            "automationsFallback:$occurrenceId",
            JSONObject()
                .put("at", Instant.now().toString())
                .put("reason", "no_qautomate_receipt")
                .put("eventType", eventType)
                .toString(),
        )

        val alarm = AlarmStore.get(alarmId) ?: return
        val occ = AlarmStore.getOccurrence(occurrenceId) ?: return
        if (Log.isLoggable(TAG, Log.WARN))
            Log.w(TAG, "no receipt within 30s for $occurrenceId — running safety net")
        SafetyNetExecutor.startCountdown(context, alarm, occ)
    }

    private fun scheduleReceiptTimeout(context: Context, alarmId: String, occurrenceId: String, eventType: String) {
        // Any earlier timer for the same occurrence is cancelled and null is written over its
        // receipt key before a new timer is armed.
        cancelReceiptTimeout(context, occurrenceId)
        AlarmStore.putMeta("automationsReceipt:$occurrenceId", null)
        val am = context.getSystemService(AlarmManager::class.java)
        // The request code is the hash of "receipt" plus the occurrence id, so each occurrence has
        // its own PendingIntent; FLAG_UPDATE_CURRENT replaces its extras with these.
        val pi = PendingIntent.getBroadcast(
            context,
            "receipt$occurrenceId".hashCode(),
            Intent(context, AlarmAutomationsFallbackReceiver::class.java)
                .putExtra("alarmId", alarmId)
                .putExtra("occurrenceId", occurrenceId)
                .putExtra("eventType", eventType),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // This is an exact wall-clock alarm, inexact without exact-alarm permission, that may fire
        // during idle, 30000 ms from now.
        AlarmScheduler.setExactOrInexact(am, System.currentTimeMillis() + AlarmAutomationsContract.RECEIPT_TIMEOUT_MS, pi)
    }

    /**
     * PendingIntent matching ignores extras, so this intent with the same component and request
     * code refers to the one armed above and cancels it.
     */
    fun cancelReceiptTimeout(context: Context, occurrenceId: String) {
        val am = context.getSystemService(AlarmManager::class.java)
        am.cancel(
            PendingIntent.getBroadcast(
                context,
                "receipt$occurrenceId".hashCode(),
                Intent(context, AlarmAutomationsFallbackReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            ),
        )
    }
}
