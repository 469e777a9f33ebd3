/*
 * Keeps an automations on/off switch and a list of per-alarm event subscriptions, stored as one
 * JSON array string in device-protected shared preferences. Every read reparses the array and
 * every change rewrites it whole through persist, so no state is held in memory between calls.
 * isSubscribed answers true only while the switch is on.
 */
package co.veldatec.qalarm.automations

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

/** Device-protected storage (readable before first unlock). */
object AlarmSubscriptionStore {
    private const val PREFS = "qalarm_automations"
    private const val KEY_ENABLED = "integration_enabled"
    private const val KEY_SUBS = "subscriptions"

    /**
     * Built on each call; every reader and writer goes through it, so all of them reach the same
     * preferences file.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.createDeviceProtectedStorageContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun isIntegrationEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_ENABLED, false)

    fun setIntegrationEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_ENABLED, enabled).apply()
    }

    fun listSubscriptions(context: Context): List<Subscription> {
        val raw = prefs(context).getString(KEY_SUBS, "[]") ?: "[]"
        // A missing key falls back to "[]", and unparseable JSON gives an empty list instead of
        // throwing.
        val arr = runCatching { JSONArray(raw) }.getOrDefault(JSONArray())
        val out = mutableListOf<Subscription>()
        for (i in 0 until arr.length()) {
            // Entries that are not objects are skipped, a missing alarmId becomes an empty string,
            // and blank event types are dropped.
            val o = arr.optJSONObject(i) ?: continue
            val types = mutableListOf<String>()
            val ea = o.optJSONArray("eventTypes") ?: JSONArray()
            for (j in 0 until ea.length()) {
                val t = ea.optString(j)
                if (t.isNotBlank()) types.add(t)
            }
            out.add(Subscription(alarmId = o.optString("alarmId"), eventTypes = types))
        }
        return out
    }

    fun subscribe(context: Context, alarmId: String, eventTypes: List<String>) {
        // Unknown types are dropped and duplicates removed, so ["a","a","zzz"] with only "a" in
        // the contract stores ["a"].
        val cleanTypes = eventTypes.filter { it in AlarmAutomationsContract.EVENT_TYPES }.distinct()
        // Any existing row for this alarm is removed first, keeping one row per id, and the new
        // row goes at the end.
        val rows = listSubscriptions(context).filter { it.alarmId != alarmId }.toMutableList()
        // With no valid types left, the call acts like unsubscribe.
        if (cleanTypes.isNotEmpty()) rows.add(Subscription(alarmId = alarmId, eventTypes = cleanTypes))
        persist(context, rows)
    }

    fun unsubscribe(context: Context, alarmId: String) {
        persist(context, listSubscriptions(context).filter { it.alarmId != alarmId })
    }

    fun isSubscribed(context: Context, alarmId: String, eventType: String): Boolean {
        if (!isIntegrationEnabled(context)) return false
        // The alarm's own row decides, wherever it is stored; without one, the "*" row does.
        val subs = listSubscriptions(context)
        val sub = subs.firstOrNull { it.alarmId == alarmId } ?: subs.firstOrNull { it.alarmId == "*" } ?: return false
        // A "*" entry in the event list matches any event type.
        return eventType in sub.eventTypes || "*" in sub.eventTypes
    }

    private fun persist(context: Context, rows: List<Subscription>) {
        val arr = JSONArray()
        for (s in rows) {
            arr.put(
                JSONObject()
                    .put("alarmId", s.alarmId)
                    .put("eventTypes", JSONArray(s.eventTypes)),
            )
        }
        prefs(context).edit().putString(KEY_SUBS, arr.toString()).apply()
    }

    fun statusJson(context: Context): JSONObject {
        val subs = JSONArray()
        for (s in listSubscriptions(context)) {
            subs.put(
                JSONObject()
                    .put("alarmId", s.alarmId)
                    .put("eventTypes", JSONArray(s.eventTypes)),
            )
        }
        // providerVersion and eventSchema are fixed contract constants, not read from storage.
        return JSONObject()
            .put("integrationEnabled", isIntegrationEnabled(context))
            .put("providerVersion", AlarmAutomationsContract.PROVIDER_VERSION)
            .put("eventSchema", AlarmAutomationsContract.EVENT_SCHEMA)
            .put("subscriptions", subs)
            .put("events", JSONArray(AlarmAutomationsContract.EVENT_TYPES))
            .put("actions", JSONArray(AlarmAutomationsContract.ACTION_TYPES))
    }

    data class Subscription(
        val alarmId: String,
        val eventTypes: List<String>,
    )
}
