/*
 * Escalates an alarm occurrence that nobody acknowledged. scheduleNotAcknowledgedWindow sets an
 * exact wake-up alarm for SafetyNetWindowReceiver, which calls onWindowElapsed. That method
 * applies the late policy, moves the occurrence to missed and publishes an event. startCountdown
 * posts an ongoing notification with a Cancel action and sets a second alarm for
 * SafetyNetFireReceiver, which calls fireNow; fireNow runs runActions only while the
 * "safetyCountdown:<occId>" meta key still exists. cancel removes both alarms, both meta keys and
 * the notification, so its request codes and receiver classes must stay in step with the
 * scheduling code. SMS sends share an hourly log of send times stored in private preferences.
 */
package co.veldatec.qalarm.safetynet

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.telephony.SmsManager
import android.util.Log
import androidx.core.app.NotificationCompat
import co.veldatec.qalarm.alarm.AlarmNotifier
import co.veldatec.qalarm.alarm.AlarmRecord
import co.veldatec.qalarm.alarm.AlarmScheduler
import co.veldatec.qalarm.alarm.AlarmStore
import co.veldatec.qalarm.alarm.Occurrence
import co.veldatec.qalarm.alarm.OccurrenceMachine
import co.veldatec.qalarm.alarm.OccurrenceState
import co.veldatec.qalarm.automations.AlarmEventPublisher
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

/**
 * Runs the Alarm Safety Net (SMS/call/HTTP/re-ring/notify) for an occurrence
 * that was not acknowledged, optionally after a cancellable countdown.
 */
object SafetyNetExecutor {

    private const val TAG = "QAlarmSafetyNet"
    /**
     * Preferences file that holds the "smsTimes" JSON array of send timestamps used for SMS rate
     * limiting.
     */
    private const val RATE_PREFS = "qalarm_safety_rate"

    /** Schedules the not-acknowledged window timer. */
    fun scheduleNotAcknowledgedWindow(context: Context, alarm: AlarmRecord, occ: Occurrence) {
        val sn = alarm.safetyNet
        if (!sn.enabled) return
        // Counts the window from the occurrence's first ring; if that is missing or unparseable,
        // it counts from now.
        val fireAt = occ.firstRingAt?.let { runCatching { Instant.parse(it) }.getOrNull() } ?: Instant.now()
        // Example: first ring at T with windowMinutes = 10 gives a trigger at T + 600,000 ms.
        val triggerAt = fireAt.toEpochMilli() + sn.windowMinutes * 60_000L
        val am = context.getSystemService(AlarmManager::class.java)
        // Request code "window"+occId must match the one cancel builds, or cancel cannot find this
        // alarm.
        val pi = pendingWindow(context, alarm.id, occ.id)
        AlarmScheduler.setExactOrInexact(am, triggerAt, pi)
        // Stores the trigger time under "safetyPending:<occId>"; cancel clears it.
        AlarmStore.putMeta("safetyPending:${occ.id}", triggerAt)
    }

    /** Cancels the window timer and any pending countdown. */
    fun cancel(context: Context, occId: String) {
        val am = context.getSystemService(AlarmManager::class.java)
        // A PendingIntent matches by request code and component, not by extras, so these bare
        // intents still find the scheduled ones.
        am.cancel(
            PendingIntent.getBroadcast(
                context, ("window" + occId).hashCode(),
                Intent(context, SafetyNetWindowReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        )
        am.cancel(
            PendingIntent.getBroadcast(
                context, ("fire" + occId).hashCode(),
                Intent(context, SafetyNetFireReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        )
        // Clearing the countdown key also makes a fireNow that is already queued return early.
        AlarmStore.putMeta("safetyPending:$occId", null)
        AlarmStore.putMeta("safetyCountdown:$occId", null)
        context.getSystemService(NotificationManager::class.java).cancel(safetyNotifId(occId))
    }

    /** Window elapsed without an ack. Called by [SafetyNetWindowReceiver]. */
    fun onWindowElapsed(context: Context, alarmId: String, occId: String) {
        AlarmStore.init(context)
        val alarm = AlarmStore.get(alarmId) ?: return
        // Returns silently if the alarm or occurrence no longer exists, or if the occurrence is
        // already dismissed or wake-checked.
        var occ = AlarmStore.getOccurrence(occId) ?: return
        if (isAcknowledged(occ)) return
        val sn = alarm.safetyNet
        if (!sn.enabled) return

        // Late-execution policy.
        val firedAt = occ.firstRingAt?.let { runCatching { Instant.parse(it) }.getOrNull() }
        // Whole seconds since the window ended (first ring plus windowMinutes); 0 when the first
        // ring time is unknown, so "run_if_under_x" then never counts as late.
        val lateSecs = firedAt?.let { ((System.currentTimeMillis() - it.toEpochMilli() - sn.windowMinutes * 60_000L) / 1000L).toInt() } ?: 0
        // Any policy other than the two named ones falls through and proceeds as if on time.
        when (sn.latePolicy) {
            "notify_only" -> {
                AlarmNotifier.notifyCouldNotFire(context, "${alarm.label}: not acknowledged (notify only)")
                return
            }
            "run_if_under_x" -> if (lateSecs > sn.lateMaxMinutes * 60) {
                AlarmNotifier.notifyCouldNotFire(context, "${alarm.label}: not acknowledged but too late to run safety net (${lateSecs}s)")
                return
            }
            else -> {}
        }

        // Only moves to missed when the state machine allows it; otherwise the current state is
        // kept and the event is still published.
        if (occ.state != OccurrenceState.missed && OccurrenceMachine.canTransition(occ.state, OccurrenceState.missed)) {
            occ = OccurrenceMachine.transition(occ, OccurrenceState.missed, note = "not acknowledged window")
            AlarmStore.upsertOccurrence(occ)
        }
        AlarmEventPublisher.publish(context, "alarm.not_acknowledged", alarm, occ, mapOf("lateBySeconds" to lateSecs))
    }

    /** The cancel-SMS countdown. */
    fun startCountdown(context: Context, alarm: AlarmRecord, occ: Occurrence) {
        // Enforces a floor of 5 seconds, so 0 or negative settings become 5.
        val seconds = alarm.safetyNet.countdownSeconds.coerceAtLeast(5)
        val endAt = System.currentTimeMillis() + seconds * 1000L
        // Stores the end time under "safetyCountdown:<occId>"; fireNow treats the key's presence
        // as "not cancelled".
        AlarmStore.putMeta("safetyCountdown:${occ.id}", endAt)

        val cancelIntent = PendingIntent.getBroadcast(
            context, ("cancel" + occ.id).hashCode(),
            Intent(context, SafetyNetCancelReceiver::class.java).putExtra("occurrenceId", occ.id),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Request code "fire"+occId matches the one in cancel, so cancel can withdraw this alarm.
        val fireIntent = PendingIntent.getBroadcast(
            context, ("fire" + occ.id).hashCode(),
            Intent(context, SafetyNetFireReceiver::class.java)
                .putExtra("alarmId", alarm.id).putExtra("occurrenceId", occ.id),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        AlarmNotifier.ensureChannels(context)
        val nm = context.getSystemService(NotificationManager::class.java)
        // Uses the "qalarm_status" channel; ensureChannels is called first so the channel exists
        // before posting.
        val n = NotificationCompat.Builder(context, "qalarm_status")
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle("Sending safety net in ${seconds}s")
            .setContentText("${alarm.label} — tap Cancel to stop")
            .setOngoing(true)
            .addAction(0, "Cancel", cancelIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        // Uses the same id that cancel and fireNow use to dismiss this notification.
        nm.notify(safetyNotifId(occ.id), n)

        val am = context.getSystemService(AlarmManager::class.java)
        // The delay is recomputed from the current time, so it can differ from the stored endAt by
        // a few milliseconds.
        AlarmScheduler.setExactOrInexact(am, System.currentTimeMillis() + seconds * 1000L, fireIntent)
    }

    /** Countdown ran out uncancelled — fire the actions. */
    fun fireNow(context: Context, alarmId: String, occId: String) {
        AlarmStore.init(context)
        // Only if it wasn't cancelled (cancel removes the meta key).
        if (AlarmStore.meta().optLong("safetyCountdown:$occId", -1) < 0) return
        val alarm = AlarmStore.get(alarmId) ?: return
        val occ = AlarmStore.getOccurrence(occId) ?: return
        // isAcknowledged includes wake_check_failed, so only dismissed or wake_check_passed stop
        // the actions here.
        if (isAcknowledged(occ) && occ.state != OccurrenceState.missed && occ.state != OccurrenceState.wake_check_failed) return
        context.getSystemService(NotificationManager::class.java).cancel(safetyNotifId(occId))
        // Removes the key before running actions, so a second delivery of the same broadcast
        // returns at the check above.
        AlarmStore.putMeta("safetyCountdown:$occId", null)
        runActions(context, alarm, occ)
    }

    /** Actually performs the enabled actions. */
    fun runActions(context: Context, alarm: AlarmRecord, occ: Occurrence) {
        // Each enabled action runs on its own; a failed re-ring or call is logged and does not
        // stop the later actions.
        val sn = alarm.safetyNet
        val vars = eventVars(alarm, occ)

        if (sn.notify) AlarmNotifier.notifyCouldNotFire(context, "${alarm.label} was not acknowledged")

        if (sn.reRingLouder) {
            try {
                // Re-rings by scheduling a snooze on a copy of the alarm with snoozeMinutes set to
                // 0.
                AlarmScheduler.scheduleSnooze(context, alarm.copy(snoozeMinutes = 0), occ, 0)
            } catch (e: Exception) {
                if (Log.isLoggable(TAG, Log.WARN)) Log.w(TAG, "re-ring failed", e)
            }
        }

        if (sn.smsNumbers.isNotEmpty()) sendSms(context, sn, vars)

        if (!sn.callNumber.isNullOrBlank()) {
            try {
                // ACTION_CALL places the call directly, and NEW_TASK is required because this runs
                // from a non-activity context; a missing call permission surfaces as an exception
                // caught below.
                val i = Intent(Intent.ACTION_CALL, Uri.parse("tel:${sn.callNumber}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(i)
            } catch (e: Exception) {
                if (Log.isLoggable(TAG, Log.WARN)) Log.w(TAG, "call failed", e)
            }
        }

        if (sn.httpEnabled && !sn.httpUrl.isBlank()) {
            runHttp(context, sn, vars)
        }
    }

    /** Sends a diagnostics test SMS. Returns true on success. */
    fun sendTestSms(context: Context, number: String, subscriptionId: Int?): Boolean {
        return try {
            // true means only that sendOne did not throw; no sent or delivery intents are passed,
            // so delivery is not confirmed.
            sendOne(context, number, "qAlarm safety-net test — you can ignore this.", subscriptionId)
            true
        } catch (e: Exception) {
            if (Log.isLoggable(TAG, Log.ERROR)) Log.e(TAG, "test sms failed", e)
            false
        }
    }

    private fun sendSms(context: Context, sn: SafetyNetConfig, vars: Map<String, String>) {
        // The limit is checked once per batch, so a batch that starts under the limit goes to
        // every number in it.
        if (!underRateLimit(context, sn.maxSmsPerHour)) {
            AlarmNotifier.notifyCouldNotFire(context, "Safety-net SMS rate limit reached")
            return
        }
        val body = HttpActionClient.substitute(sn.smsBody, vars)
        for (number in sn.smsNumbers) {
            try {
                sendOne(context, number, body, sn.subscriptionId)
                // Only successful sends are recorded in the rate log.
                bumpRate(context)
            } catch (e: Exception) {
                if (Log.isLoggable(TAG, Log.ERROR)) Log.e(TAG, "sms to $number failed", e)
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun sendOne(context: Context, number: String, body: String, subscriptionId: Int?) {
        // Picks the SmsManager: with a subscription ID it uses the per-subscription manager (the
        // Android 12+ API or the deprecated static one), otherwise the default manager.
        val smsManager = when {
            subscriptionId != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
                context.getSystemService(SmsManager::class.java).createForSubscriptionId(subscriptionId)
            subscriptionId != null -> SmsManager.getSmsManagerForSubscriptionId(subscriptionId)
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> context.getSystemService(SmsManager::class.java)
            else -> SmsManager.getDefault()
        }
        // Bodies longer than one SMS are split and sent as a multipart message.
        val parts = smsManager.divideMessage(body)
        if (parts.size == 1) {
            smsManager.sendTextMessage(number, null, body, null, null)
        } else {
            smsManager.sendMultipartTextMessage(number, null, parts, null, null)
        }
    }

    private fun runHttp(context: Context, sn: SafetyNetConfig, vars: Map<String, String>) {
        // When Wi-Fi is required but absent, the request is queued or dropped; it is never sent on
        // another network.
        if (sn.httpWifiOnly && !onWifi(context)) {
            if (sn.httpQueueUntilOnline) {
                // Store the request under a timestamped key instead of sending it now.
                AlarmStore.putMeta(
                    "httpQueue:${System.currentTimeMillis()}",
                    JSONObject()
                        .put("url", sn.httpUrl)
                        .put("method", sn.httpMethod)
                        .put("body", sn.httpBody)
                        .put("vars", JSONObject().apply { vars.forEach { (k, v) -> put(k, v) } })
                        .toString()
                )
            }
            return
        }

        val creds = CredentialVault(context)
        // The secret is looked up by name in CredentialVault; it stays null when no name is
        // configured.
        val secret = sn.httpSecretName?.let { creds.retrieve(it) }
        val headers = buildMap {
            // Malformed header JSON is swallowed; headers added before the failure are kept and
            // the rest are skipped.
            runCatching {
                val h = JSONObject(sn.httpHeadersJson.ifBlank { "{}" })
                h.keys().forEach { key -> put(key, HttpActionClient.substitute(h.getString(key), vars)) }
            }
        }
        val req = HttpActionClient.Request(
            method = sn.httpMethod,
            url = HttpActionClient.substitute(sn.httpUrl, vars),
            headers = headers,
            body = HttpActionClient.substitute(sn.httpBody, vars),
            wifiOnly = sn.httpWifiOnly,
            authBearer = secret.takeIf { sn.httpAuthType == "bearer" },
            authApiKeyHeader = sn.httpApiKeyHeader.takeIf { sn.httpAuthType == "api_key" },
            authApiKeyValue = secret.takeIf { sn.httpAuthType == "api_key" }
        )
        try {
            val res = HttpActionClient.execute(req)
            // Only the redacted log is persisted and logged; on failure the exception message goes
            // to "lastHttpError" instead.
            AlarmStore.putMeta("lastHttpLog", res.redactedLog)
            if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, res.redactedLog)
        } catch (e: Exception) {
            if (Log.isLoggable(TAG, Log.ERROR)) Log.e(TAG, "http failed", e)
            AlarmStore.putMeta("lastHttpError", e.message)
        }
    }

    private fun eventVars(alarm: AlarmRecord, occ: Occurrence): Map<String, String> {
        // Formats the first ring as HH:mm in the device zone, falling back to the current local
        // time. These placeholders fill the SMS body and the HTTP URL, headers and body.
        val time = occ.firstRingAt?.let {
            runCatching { Instant.parse(it).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("HH:mm")) }.getOrNull()
        } ?: DateTimeFormatter.ofPattern("HH:mm").format(LocalTime.now())
        return mapOf(
            "alarm.label" to alarm.label,
            "alarm.time" to time,
            "alarm.id" to alarm.id,
            "occurrence.id" to occ.id
        )
    }

    /**
     * wake_check_failed counts as acknowledged here, so onWindowElapsed ignores it, but fireNow
     * makes an exception for it.
     */
    private fun isAcknowledged(occ: Occurrence): Boolean =
        occ.state == OccurrenceState.dismissed ||
            occ.state == OccurrenceState.wake_check_passed ||
            occ.state == OccurrenceState.wake_check_failed

    /**
     * Builds the window alarm intent for SafetyNetWindowReceiver; FLAG_UPDATE_CURRENT replaces the
     * extras when the window is rescheduled for the same occurrence.
     */
    private fun pendingWindow(context: Context, alarmId: String, occId: String): PendingIntent =
        PendingIntent.getBroadcast(
            context, ("window" + occId).hashCode(),
            Intent(context, SafetyNetWindowReceiver::class.java)
                .putExtra("alarmId", alarmId).putExtra("occurrenceId", occId),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

    /**
     * Keeps the low 12 bits of the hash, giving ids 72000–76095; occurrence ids whose low bits
     * match share a notification slot.
     */
    private fun safetyNotifId(occId: String): Int = 72000 + (occId.hashCode() and 0xFFF)

    private fun underRateLimit(context: Context, maxPerHour: Int): Boolean {
        // Counts the stored timestamps newer than one hour. Example: max 3 with sends 10, 50 and
        // 70 minutes ago counts 2, so sending is allowed.
        val arr = JSONArray(context.getSharedPreferences(RATE_PREFS, Context.MODE_PRIVATE).getString("smsTimes", "[]") ?: "[]")
        val cutoff = System.currentTimeMillis() - 3_600_000L
        var count = 0
        for (i in 0 until arr.length()) {
            if (arr.getLong(i) >= cutoff) count++
        }
        return count < maxPerHour
    }

    private fun bumpRate(context: Context) {
        val prefs = context.getSharedPreferences(RATE_PREFS, Context.MODE_PRIVATE)
        // Appends the current time to the stored array; old entries stay and are simply ignored by
        // the cutoff.
        val arr = JSONArray(prefs.getString("smsTimes", "[]"))
        arr.put(System.currentTimeMillis())
        prefs.edit().putString("smsTimes", arr.toString()).apply()
    }

    private fun onWifi(context: Context): Boolean {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        // No active network or no capabilities counts as not on Wi-Fi.
        val net = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(net) ?: return false
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }
}
