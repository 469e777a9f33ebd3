/*
 * Exposes alarm, occurrence, automation, bedtime, secret-vault and safety-lock operations to
 * JavaScript through the React Native bridge. Every method except getName, the two settings
 * openers and isSafetyLockConfigured wraps its work in try/catch and either resolves its promise
 * with a result or rejects it with a method-specific error code. Changes to alarms persist through
 * AlarmStore first, then cancel any scheduled trigger for that id, and schedule the next one only
 * if the alarm is enabled. Occurrence methods load a stored occurrence, move it through
 * OccurrenceMachine, store each new state and may stop RingingService or publish an automation
 * event. Results are built as org.json values and converted into bridge maps and arrays by the two
 * recursive helpers at the end.
 */
package co.veldatec.qalarm.bridge

import co.veldatec.qalarm.alarm.AlarmRecord
import co.veldatec.qalarm.alarm.AlarmSchedule
import co.veldatec.qalarm.alarm.AlarmScheduler
import co.veldatec.qalarm.alarm.AlarmStore
import co.veldatec.qalarm.alarm.BedtimeStore
import co.veldatec.qalarm.alarm.OccurrenceMachine
import co.veldatec.qalarm.alarm.OccurrenceState
import co.veldatec.qalarm.alarm.ReliabilityMonitor
import co.veldatec.qalarm.alarm.RingingService
import co.veldatec.qalarm.automations.AlarmEventPublisher
import co.veldatec.qalarm.automations.AlarmSubscriptionStore
import co.veldatec.qalarm.safetynet.CredentialVault
import co.veldatec.qalarm.safetynet.PasswordRules
import co.veldatec.qalarm.safetynet.SafetyLockConfig
import co.veldatec.qalarm.safetynet.SafetyNetExecutor

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap

import java.time.Instant
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

import org.json.JSONArray
import org.json.JSONObject

/**
 * The application context passed in here is handed to every store, scheduler and service call
 * below.
 */
class QAlarmModule(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {

    /**
     * Runs once per module instance, before JavaScript can call any method, so AlarmStore.init has
     * already run when the store methods below are first used.
     */
    init {
        AlarmStore.init(ctx)
    }

    /**
     * JavaScript finds the module by this exact string, so renaming it breaks every caller on the
     * JS side.
     */
    override fun getName(): String = "QAlarmModule"

    @ReactMethod
    fun listAlarms(promise: Promise) {
        try {
            val arr = JSONArray()
            // An empty store resolves an empty array rather than rejecting.
            AlarmStore.listAlarms().forEach { arr.put(it.toJson()) }
            promise.resolve(jsonArrayToWritable(arr))
        } catch (e: Exception) {
            promise.reject("list_failed", e)
        }
    }

    @ReactMethod
    fun upsertAlarm(json: String, promise: Promise) {
        try {
            // Malformed JSON or a record AlarmRecord.from cannot build throws here and becomes an
            // "upsert_failed" rejection before anything is stored.
            val record = AlarmRecord.from(JSONObject(json))
            val saved = AlarmStore.upsert(record)
            // The value returned by upsert, not the parsed input, drives the cancel, the
            // scheduling and the reply. Cancelling unconditionally first means a changed time or a
            // disabled alarm never leaves an old trigger behind.
            AlarmScheduler.cancel(ctx, saved.id)
            if (saved.enabled) AlarmScheduler.scheduleNext(ctx, saved)
            // Bedtime is rescheduled after every upsert, whether or not the alarm is enabled.
            BedtimeStore.reschedule(ctx)
            promise.resolve(jsonToWritable(saved.toJson()))
        } catch (e: Exception) {
            promise.reject("upsert_failed", e)
        }
    }

    @ReactMethod
    fun deleteAlarm(id: String, promise: Promise) {
        try {
            // The trigger is cancelled before the record is removed; the promise resolves with
            // whatever AlarmStore.delete returns.
            AlarmScheduler.cancel(ctx, id)
            promise.resolve(AlarmStore.delete(id))
        } catch (e: Exception) {
            promise.reject("delete_failed", e)
        }
    }

    @ReactMethod
    fun setEnabled(id: String, enabled: Boolean, promise: Promise) {
        try {
            // promise.reject returns Unit, so the elvis branch both rejects with "missing" and
            // ends the method.
            val alarm = AlarmStore.get(id) ?: return promise.reject("missing", "Alarm not found")
            // updatedAt is stored as an ISO-8601 UTC instant string.
            val updated = alarm.copy(enabled = enabled, updatedAt = Instant.now().toString())
            AlarmStore.upsert(updated)
            AlarmScheduler.cancel(ctx, id)
            if (enabled) AlarmScheduler.scheduleNext(ctx, updated)
            BedtimeStore.reschedule(ctx)
            promise.resolve(jsonToWritable(updated.toJson()))
        } catch (e: Exception) {
            promise.reject("enable_failed", e)
        }
    }

    @ReactMethod
    fun skipNext(id: String, promise: Promise) {
        try {
            val alarm = AlarmStore.get(id) ?: return promise.reject("missing", "Alarm not found")
            val updated = alarm.copy(skipNext = true, updatedAt = Instant.now().toString())
            AlarmStore.upsert(updated)
            // The same cancel-then-schedule order as upsertAlarm; the skipNext flag is already
            // stored, so scheduleNext sees it.
            AlarmScheduler.cancel(ctx, id)
            if (updated.enabled) AlarmScheduler.scheduleNext(ctx, updated)
            // A synthetic occurrence records the skip. Its key combines the alarm id with the
            // current milliseconds, for example "skip:a1:" plus the millis, so repeated skips of
            // one alarm get distinct keys.
            val occ = OccurrenceMachine.create(id, Instant.now().toString(), "skip:$id:${System.currentTimeMillis()}")
            // The new occurrence is moved straight to skipped, and only that state is stored.
            val skipped = OccurrenceMachine.transition(occ, OccurrenceState.skipped, note = "owner skip_next")
            AlarmStore.upsertOccurrence(skipped)
            // The event carries the updated alarm record with skipNext set.
            AlarmEventPublisher.publish(ctx, "alarm.skipped", updated, skipped)
            promise.resolve(jsonToWritable(updated.toJson()))
        } catch (e: Exception) {
            promise.reject("skip_failed", e)
        }
    }

    // ── Alarm Automations ──────────────────────────────────────────────────

    /** Current status of the Alarm Automations integration. */
    @ReactMethod
    fun getAutomationsStatus(promise: Promise) {
        try {
            promise.resolve(jsonToWritable(AlarmSubscriptionStore.statusJson(ctx)))
        } catch (e: Exception) {
            promise.reject("automations_status_failed", e)
        }
    }

    /**
     * Enables or disables the Alarm Automations integration. Enabling also
     * subscribes all alarms ("*") to every alarm event.
     */
    @ReactMethod
    fun setAutomationsEnabled(enabled: Boolean, promise: Promise) {
        try {
            // When disabling, only the integration flag changes and the stored subscriptions are
            // left as they are.
            AlarmSubscriptionStore.setIntegrationEnabled(ctx, enabled)
            if (enabled) {
                // The "*" subscription covers eight event names. Among them are the three this
                // module publishes itself: skipped, wake_check_failed and acknowledged.
                AlarmSubscriptionStore.subscribe(
                    ctx,
                    "*",
                    listOf(
                        "alarm.ringing", "alarm.snoozed", "alarm.dismissed", "alarm.acknowledged",
                        "alarm.not_acknowledged", "alarm.wake_check_failed", "alarm.skipped",
                        "alarm.could_not_fire",
                    ),
                )
            }
            // The reply is re-read after the change, so it reflects what was stored.
            promise.resolve(jsonToWritable(AlarmSubscriptionStore.statusJson(ctx)))
        } catch (e: Exception) {
            promise.reject("automations_enable_failed", e)
        }
    }

    /** Enable or disable every alarm at once. */
    @ReactMethod
    fun setAllEnabled(enabled: Boolean, promise: Promise) {
        try {
            val result = JSONArray()
            // Each alarm gets its own Instant.now(), so timestamps can differ slightly. If one
            // iteration throws, alarms already handled stay changed and the promise rejects with
            // "set_all_failed".
            AlarmStore.listAlarms().forEach { alarm ->
                val updated = alarm.copy(enabled = enabled, updatedAt = Instant.now().toString())
                AlarmStore.upsert(updated)
                AlarmScheduler.cancel(ctx, updated.id)
                if (enabled) AlarmScheduler.scheduleNext(ctx, updated)
                result.put(updated.toJson())
            }
            // Bedtime is rescheduled once after the loop instead of once per alarm.
            BedtimeStore.reschedule(ctx)
            promise.resolve(jsonArrayToWritable(result))
        } catch (e: Exception) {
            promise.reject("set_all_failed", e)
        }
    }

    /** Enable or disable every alarm belonging to one group. */
    @ReactMethod
    fun setGroupEnabled(groupId: String, enabled: Boolean, promise: Promise) {
        try {
            val result = JSONArray()
            // The group id must match exactly. With no match, the reply is an empty array, but
            // bedtime is still rescheduled.
            AlarmStore.listAlarms().filter { it.groupId == groupId }.forEach { alarm ->
                val updated = alarm.copy(enabled = enabled, updatedAt = Instant.now().toString())
                AlarmStore.upsert(updated)
                AlarmScheduler.cancel(ctx, updated.id)
                if (enabled) AlarmScheduler.scheduleNext(ctx, updated)
                result.put(updated.toJson())
            }
            BedtimeStore.reschedule(ctx)
            promise.resolve(jsonArrayToWritable(result))
        } catch (e: Exception) {
            promise.reject("set_group_failed", e)
        }
    }

    /** The Bedtime feature's settings. */
    @ReactMethod
    fun getBedtimeSettings(promise: Promise) {
        try {
            promise.resolve(jsonToWritable(BedtimeStore.settings(ctx).toJson()))
        } catch (e: Exception) {
            promise.reject("bedtime_get_failed", e)
        }
    }

    /** Save the Bedtime settings and return the stored result. */
    @ReactMethod
    fun setBedtimeSettings(json: String, promise: Promise) {
        try {
            // A settings JSON that Settings.from cannot parse rejects with "bedtime_set_failed"
            // before anything is saved.
            BedtimeStore.save(ctx, BedtimeStore.Settings.from(JSONObject(json)))
            // The reply reads the settings back from the store instead of echoing the input.
            promise.resolve(jsonToWritable(BedtimeStore.settings(ctx).toJson()))
        } catch (e: Exception) {
            promise.reject("bedtime_set_failed", e)
        }
    }

    /** One-shot self-test: schedule an alarm to fire one minute from now. */
    @ReactMethod
    fun ringInOneMinute(promise: Promise) {
        try {
            // The time is local in the default zone; only its hour, minute and date are stored.
            // For example, 07:59:40 gives hour 8, minute 0 and today's date. At 23:59:10,
            // plusMinutes rolls the result to 00:00 and the date comes from the rolled value, so
            // it is the next day.
            val at = LocalDateTime.now().plusMinutes(1)
            val now = Instant.now().toString()
            val record = AlarmRecord(
                id = "selftest_${System.currentTimeMillis()}",
                label = "Self-test",
                enabled = true,
                schedule = AlarmSchedule(
                    kind = "once",
                    hour = at.hour,
                    minute = at.minute,
                    date = at.toLocalDate().format(DateTimeFormatter.ISO_LOCAL_DATE),
                ),
                createdAt = now,
                updatedAt = now,
            )
            AlarmStore.upsert(record)
            // No cancel is needed, because the id is new.
            AlarmScheduler.scheduleNext(ctx, record)
            val wm = WritableNativeMap()
            wm.putString("alarmId", record.id)
            // at.toString() keeps the seconds, so the reported time can be later than the stored
            // hour and minute.
            wm.putString("at", at.toString())
            promise.resolve(wm)
        } catch (e: Exception) {
            promise.reject("selftest_failed", e)
        }
    }

    @ReactMethod
    fun getReliabilityStatus(promise: Promise) {
        try {
            promise.resolve(jsonToWritable(ReliabilityMonitor.status(ctx)))
        } catch (e: Exception) {
            promise.reject("status_failed", e)
        }
    }

    @ReactMethod
    fun openFullScreenIntentSettings(promise: Promise) {
        // Resolves with whatever ReliabilityMonitor returns, with no try/catch around it.
        promise.resolve(ReliabilityMonitor.openFullScreenIntentSettings(ctx))
    }

    @ReactMethod
    fun openBatteryGuide(brand: String, promise: Promise) {
        promise.resolve(ReliabilityMonitor.openBatteryGuide(ctx, brand))
    }

    @ReactMethod
    fun listOccurrences(limit: Int, promise: Promise) {
        try {
            val arr = JSONArray()
            AlarmStore.listOccurrences(limit).forEach { arr.put(it.toJson()) }
            promise.resolve(jsonArrayToWritable(arr))
        } catch (e: Exception) {
            promise.reject("occ_list_failed", e)
        }
    }

    @ReactMethod
    fun dismissOccurrence(occurrenceId: String, method: String, promise: Promise) {
        try {
            val occurrence = AlarmStore.getOccurrence(occurrenceId) ?: return promise.reject("missing", "Occurrence not found")
            // Only ringing or snoozed occurrences move to dismissed, with the method string as the
            // reason. Any other state is returned unchanged, so a repeated dismiss just returns
            // the already-dismissed record.
            val updated = if (occurrence.state == OccurrenceState.ringing || occurrence.state == OccurrenceState.snoozed) {
                OccurrenceMachine.transition(occurrence, OccurrenceState.dismissed, note = method).also {
                    AlarmStore.upsertOccurrence(it)
                }
            } else {
                occurrence
            }
            // The ringing service is stopped even when the state did not change.
            RingingService.stop(ctx)
            promise.resolve(jsonToWritable(updated.toJson()))
        } catch (e: Exception) {
            promise.reject("dismiss_failed", e)
        }
    }

    @ReactMethod
    fun snoozeOccurrence(occurrenceId: String, promise: Promise) {
        try {
            val occurrence = AlarmStore.getOccurrence(occurrenceId) ?: return promise.reject("missing", "Occurrence not found")
            // A stored occurrence whose alarm no longer exists rejects with "missing" before any
            // state change.
            val alarm = AlarmStore.get(occurrence.alarmId) ?: return promise.reject("missing", "Alarm not found")
            // No state check is made here; which source states are allowed is left to
            // OccurrenceMachine.transition.
            val next = OccurrenceMachine.transition(occurrence, OccurrenceState.snoozed)
            AlarmStore.upsertOccurrence(next)
            // The snoozed occurrence is stored before the snooze trigger is scheduled, using the
            // alarm's own snoozeMinutes.
            AlarmScheduler.scheduleSnooze(ctx, alarm, next, alarm.snoozeMinutes)
            RingingService.stop(ctx)
            promise.resolve(jsonToWritable(next.toJson()))
        } catch (e: Exception) {
            promise.reject("snooze_failed", e)
        }
    }

    @ReactMethod
    fun completeChallenge(occurrenceId: String, challenge: String, promise: Promise) {
        // A completed challenge counts as a dismiss, and the challenge name is recorded as the
        // dismiss reason.
        dismissOccurrence(occurrenceId, challenge, promise)
    }

    @ReactMethod
    fun storeSecret(name: String, value: String, promise: Promise) {
        try {
            // A new CredentialVault is built on every call; nothing is cached in the module.
            CredentialVault(ctx).store(name, value)
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("secret_store_failed", e)
        }
    }

    @ReactMethod
    fun deleteSecret(name: String, promise: Promise) {
        try {
            CredentialVault(ctx).delete(name)
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("secret_delete_failed", e)
        }
    }

    @ReactMethod
    fun listSecrets(promise: Promise) {
        try {
            val arr = WritableNativeArray()
            // Only key names are returned to JavaScript, never the stored values.
            CredentialVault(ctx).listKeys().forEach { arr.pushString(it) }
            promise.resolve(arr)
        } catch (e: Exception) {
            promise.reject("secret_list_failed", e)
        }
    }

    /** A negative subscription id means no specific SIM subscription. */
    @ReactMethod
    fun sendTestSms(number: String, subscriptionId: Int, promise: Promise) {
        try {
            // For example, -1 maps to null and 2 stays 2.
            val subId = if (subscriptionId >= 0) subscriptionId else null
            promise.resolve(SafetyNetExecutor.sendTestSms(ctx, number, subId))
        } catch (e: Exception) {
            promise.reject("test_sms_failed", e)
        }
    }

    /**
     * Checks gate input against the stored safety-lock combinations.
     * Returns true when no lock is configured.
     */
    @ReactMethod
    fun unlockSafetyNet(input: String, promise: Promise) {
        try {
            // With no lock configured, any input, including an empty one, resolves true.
            if (!SafetyLockConfig.isConfigured(ctx)) {
                promise.resolve(true)
                return
            }
            promise.resolve(SafetyLockConfig.unlock(ctx, input))
        } catch (e: Exception) {
            promise.reject("unlock_failed", e)
        }
    }

    @ReactMethod
    fun isSafetyLockConfigured(promise: Promise) {
        promise.resolve(SafetyLockConfig.isConfigured(ctx))
    }

    /** Saves the safety-lock combinations. */
    @ReactMethod
    fun saveSafetyLockCombinations(json: String, promise: Promise) {
        try {
            // The input must be a JSON array; anything else throws and rejects with
            // "lock_save_failed" before SafetyLockConfig.save runs.
            val combos = PasswordRules.fromJson(JSONArray(json))
            SafetyLockConfig.save(ctx, combos)
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("lock_save_failed", e)
        }
    }

    @ReactMethod
    fun answerWakeCheck(occurrenceId: String, ok: Boolean, promise: Promise) {
        try {
            var occurrence = AlarmStore.getOccurrence(occurrenceId) ?: return promise.reject("missing", "Occurrence not found")
            val alarm = AlarmStore.get(occurrence.alarmId)
            // The wake check acts only on a dismissed occurrence. Any other state is returned
            // unchanged and no event is published.
            if (occurrence.state == OccurrenceState.dismissed) {
                // Each intermediate state is stored before the next transition, so the history
                // keeps wake_check_passed or wake_check_failed.
                occurrence = OccurrenceMachine.transition(
                    occurrence,
                    if (ok) OccurrenceState.wake_check_passed else OccurrenceState.wake_check_failed,
                ).also { AlarmStore.upsertOccurrence(it) }
                if (!ok) {
                    // A failed check goes one step further, from wake_check_failed to missed, and
                    // that is the state returned.
                    occurrence = OccurrenceMachine.transition(occurrence, OccurrenceState.missed, note = "wake check failed").also {
                        AlarmStore.upsertOccurrence(it)
                    }
                    // If the alarm record was deleted, the state changes are still stored but no
                    // event is published.
                    if (alarm != null) AlarmEventPublisher.publish(ctx, "alarm.wake_check_failed", alarm, occurrence)
                } else if (alarm != null) {
                    // The event reports the acknowledgement method as "wake_check".
                    AlarmEventPublisher.publish(ctx, "alarm.acknowledged", alarm, occurrence, extras = mapOf("method" to "wake_check"))
                }
            }
            promise.resolve(jsonToWritable(occurrence.toJson()))
        } catch (e: Exception) {
            promise.reject("wake_failed", e)
        }
    }

    // ── JSON → React Native types ──────────────────────────────────────────

    private fun jsonToWritable(o: JSONObject): WritableNativeMap {
        val map = WritableNativeMap()
        for (key in o.keys()) {
            // Long becomes a double because bridge maps have no long type, so values above 2^53
            // lose precision. Int is kept as int.
            when (val v = o.get(key)) {
                is Boolean -> map.putBoolean(key, v)
                is Int -> map.putInt(key, v)
                is Long -> map.putDouble(key, v.toDouble())
                is Double -> map.putDouble(key, v)
                is String -> map.putString(key, v)
                // JSONObject.NULL is matched by equality rather than by type, and it becomes a
                // real null in the map.
                JSONObject.NULL -> map.putNull(key)
                is JSONObject -> map.putMap(key, jsonToWritable(v))
                is JSONArray -> map.putArray(key, jsonArrayToWritable(v))
                else -> map.putString(key, v.toString())
            }
        }
        // Nested objects and arrays are converted recursively. Any other value type falls back to
        // its toString form.
        return map
    }

    private fun jsonArrayToWritable(arr: JSONArray): WritableNativeArray {
        val out = WritableNativeArray()
        // Elements keep their index order, with the same type rules as jsonToWritable.
        for (i in 0 until arr.length()) {
            when (val v = arr.get(i)) {
                is Boolean -> out.pushBoolean(v)
                is Int -> out.pushInt(v)
                is Long -> out.pushDouble(v.toDouble())
                is Double -> out.pushDouble(v)
                is String -> out.pushString(v)
                JSONObject.NULL -> out.pushNull()
                is JSONObject -> out.pushMap(jsonToWritable(v))
                is JSONArray -> out.pushArray(jsonArrayToWritable(v))
                else -> out.pushString(v.toString())
            }
        }
        return out
    }
}
