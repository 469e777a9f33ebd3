/*
 * Exposes alarm automation operations to other apps through a ContentProvider, where call() is the
 * main entry point and query() returns only the registry. Both go through dispatch, which maps a
 * method name to a JSON string, so callers always get JSON, either under the "result" Bundle key
 * or in the single "result" cursor column. listAlarms, subscribe and performAction return an
 * integration_disabled error unless AlarmSubscriptionStore reports the integration as enabled. Any
 * exception thrown inside a branch becomes an {"error": ...} object instead of reaching the
 * caller.
 */
package co.veldatec.qalarm.automations

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle

import co.veldatec.qalarm.alarm.AlarmStore

import org.json.JSONArray
import org.json.JSONObject

class AlarmAutomationsProvider : ContentProvider() {
    override fun onCreate(): Boolean {
        // The store is set up only when a context is available, but the method returns true either
        // way so the provider still loads.
        context?.let(AlarmStore::init)
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor = MatrixCursor(arrayOf("result")).apply {
        // The uri, projection, selection and sort order are ignored, so every query yields exactly
        // one row holding the getRegistry JSON.
        addRow(arrayOf<Any>(dispatch("getRegistry", null, null)))
    }

    override fun getType(uri: Uri): String = "application/json"
    /**
     * Insert, update and delete are no-ops that report nothing was changed: null here and 0 rows
     * below.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        val context = context ?: return errBundle("no context")
        // enforceCallingPermission throws a SecurityException when the caller lacks the
        // permission, so dispatch never runs for such callers; the second string becomes the
        // exception message.
        context.enforceCallingPermission(
            AlarmAutomationsContract.PERMISSION,
            "qAlarm automations require the shared Acme signing certificate"
        )
        return Bundle().apply { putString("result", dispatch(method, arg, extras)) }
    }

    private fun dispatch(method: String, arg: String?, extras: Bundle?): String {
        // dispatch reads the context again because query() reaches it without passing through
        // call().
        val context = context ?: return JSONObject().put("error", "no context").toString()
        AlarmStore.init(context)
        return try {
            when (method) {
                "getRegistry" -> JSONObject()
                    .put("providerVersion", AlarmAutomationsContract.PROVIDER_VERSION)
                    .put("eventSchema", AlarmAutomationsContract.EVENT_SCHEMA)
                    .put("eventVersion", AlarmAutomationsContract.EVENT_VERSION)
                    .put("events", JSONArray(AlarmAutomationsContract.EVENT_TYPES))
                    .put("actions", JSONArray(AlarmAutomationsContract.ACTION_TYPES))
                    .put("integrationEnabled", AlarmSubscriptionStore.isIntegrationEnabled(context))
                    .toString()
                "getStatus" -> AlarmSubscriptionStore.statusJson(context).toString()
                "listAlarms" -> {
                    // This returns from dispatch directly, and still includes an empty "alarms"
                    // array so callers can read that key in every case.
                    if (!AlarmSubscriptionStore.isIntegrationEnabled(context))
                        return JSONObject().put("error", "integration_disabled").put("alarms", JSONArray()).toString()
                    val alarms = JSONArray()
                    AlarmStore.listAlarms().forEach {
                        alarms.put(JSONObject()
                            .put("id", it.id)
                            .put("label", it.label)
                            .put("enabled", it.enabled)
                            .put("skipNext", it.skipNext)
                            .put("hour", it.schedule.hour)
                            .put("minute", it.schedule.minute)
                            .put("kind", it.schedule.kind))
                    }
                    JSONObject().put("alarms", alarms).toString()
                }
                "subscribe" -> {
                    if (!AlarmSubscriptionStore.isIntegrationEnabled(context))
                        return JSONObject().put("error", "integration_disabled").toString()
                    // The id comes from arg first, then from extras "alarmId"; if both are absent,
                    // error() throws and the catch below returns {"error":"Missing alarmId"}.
                    val alarmId = arg ?: extras?.getString("alarmId") ?: error("Missing alarmId")
                    // A single eventTypes string takes precedence over a string list, and the list
                    // is joined with commas so both forms are parsed the same way; with neither,
                    // only alarm.not_acknowledged is subscribed.
                    val raw = extras?.getString("eventTypes")
                        ?: extras?.getStringArrayList("eventTypes")?.joinToString(",")
                        ?: "alarm.not_acknowledged"
                    // For example, "[\"a\",\"b\"]" is parsed as JSON to [a, b], while " a, ,b" is
                    // split to [a, b] with blanks dropped; JSON entries are neither trimmed nor
                    // filtered.
                    val events = if (raw.trim().startsWith("[")) {
                        JSONArray(raw).let { arr -> (0 until arr.length()).map { arr.getString(it) } }
                    } else raw.split(",").map { it.trim() }.filter { it.isNotEmpty() }
                    AlarmSubscriptionStore.subscribe(context, alarmId, events)
                    JSONObject().put("ok", true).put("alarmId", alarmId).put("eventTypes", JSONArray(events)).toString()
                }
                "unsubscribe" -> {
                    // Unlike the other write paths, unsubscribe does not check the integration
                    // flag, so removals still go through while it is disabled.
                    val alarmId = arg ?: extras?.getString("alarmId") ?: error("Missing alarmId")
                    AlarmSubscriptionStore.unsubscribe(context, alarmId)
                    JSONObject().put("ok", true).toString()
                }
                "performAction" -> {
                    if (!AlarmSubscriptionStore.isIntegrationEnabled(context))
                        return JSONObject().put("error", "integration_disabled").toString()
                    val action = arg ?: extras?.getString("action") ?: error("Missing action")
                    // A missing payload defaults to an empty object, and malformed JSON throws a
                    // JSONException that the catch turns into an error result.
                    val payload = JSONObject(extras?.getString("payload") ?: "{}")
                    AlarmActionExecutor.perform(context, action, payload).toString()
                }
                else -> JSONObject().put("error", "Unknown method: $method").toString()
            }
        } catch (e: Exception) {
            // Exceptions with a null message fall back to a fixed text so the error field is never
            // null.
            JSONObject().put("error", e.message ?: "Invalid request").toString()
        }
    }

    /**
     * Used only when call() has no context, producing the same {"error": ...} shape that dispatch
     * returns.
     */
    private fun errBundle(msg: String): Bundle =
        Bundle().apply { putString("result", JSONObject().put("error", msg).toString()) }
}
