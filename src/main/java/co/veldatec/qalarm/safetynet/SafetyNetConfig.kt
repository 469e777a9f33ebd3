/*
 * Converts an alarm's safety-net settings (SMS, call, HTTP request and re-ring options) to a
 * JSONObject and back. toJson writes each property under a key of the same name, and the
 * companion's from reads those keys back. Any key that is missing or of the wrong type falls back
 * to the same default the constructor uses. Both directions clamp windowMinutes into 1..240, so a
 * stored value outside that range never reaches a config read by from.
 */
package co.veldatec.qalarm.safetynet

import org.json.JSONArray
import org.json.JSONObject

/** Safety-net configuration of an alarm, serialized to and from JSON. */
data class SafetyNetConfig(
    val enabled: Boolean = false,
    val windowMinutes: Int = 30,
    val latePolicy: String = "run_anyway",
    val lateMaxMinutes: Int = 60,
    val countdownSeconds: Int = 60,
    val smsNumbers: List<String> = emptyList(),
    val smsBody: String = "qAlarm: {{alarm.label}} was not acknowledged at {{alarm.time}}",
    val subscriptionId: Int? = null,
    val reRingLouder: Boolean = true,
    val notify: Boolean = true,
    val callNumber: String? = null,
    val httpEnabled: Boolean = false,
    val httpMethod: String = "POST",
    val httpUrl: String = "",
    val httpHeadersJson: String = "{}",
    val httpBody: String = "{\"alarm\":\"{{alarm.label}}\",\"event\":\"not_acknowledged\",\"time\":\"{{alarm.time}}\"}",
    val httpAuthType: String = "none",
    val httpSecretName: String? = null,
    val httpApiKeyHeader: String = "X-Api-Key",
    val httpWifiOnly: Boolean = false,
    val httpQueueUntilOnline: Boolean = true,
    val maxSmsPerHour: Int = 3
) {
    /**
     * Only windowMinutes is clamped here, so 0 is written as 1 and 500 as 240. The other numbers
     * are written as they are. Null optional fields are written as JSONObject.NULL, which keeps
     * their keys present in the output.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("enabled", enabled)
        .put("windowMinutes", windowMinutes.coerceIn(1, 240))
        .put("latePolicy", latePolicy)
        .put("lateMaxMinutes", lateMaxMinutes)
        .put("countdownSeconds", countdownSeconds)
        .put("smsNumbers", JSONArray(smsNumbers))
        .put("smsBody", smsBody)
        .put(
            "subscriptionId",
            subscriptionId ?: JSONObject.NULL
        )
        .put("reRingLouder", reRingLouder)
        .put("notify", notify)
        .put("callNumber", callNumber ?: JSONObject.NULL)
        .put("httpEnabled", httpEnabled)
        .put("httpMethod", httpMethod)
        .put("httpUrl", httpUrl)
        .put("httpHeadersJson", httpHeadersJson)
        .put("httpBody", httpBody)
        .put("httpAuthType", httpAuthType)
        .put("httpSecretName", httpSecretName ?: JSONObject.NULL)
        .put("httpApiKeyHeader", httpApiKeyHeader)
        .put("httpWifiOnly", httpWifiOnly)
        .put("httpQueueUntilOnline", httpQueueUntilOnline)
        .put("maxSmsPerHour", maxSmsPerHour)

    companion object {
        // Builds a config from JSON produced by toJson, or from older JSON that lacks some keys.
        fun from(o: JSONObject?): SafetyNetConfig {
            // A null object yields an all-default config instead of failing.
            if (o == null) return SafetyNetConfig()
            val numbers = mutableListOf<String>()
            // A missing or non-array smsNumbers entry leaves the list empty.
            o.optJSONArray("smsNumbers")?.let { a ->
                for (i in 0 until a.length()) numbers.add(a.getString(i))
            }
            // windowMinutes is clamped again, so a hand-edited value of 500 reads back as 240.
            // smsBody and httpBody take their fallbacks from a default instance, so the templates
            // are defined in one place. subscriptionId is null when the key is absent or JSON
            // null. callNumber and httpSecretName turn blank strings and the text "null" that
            // optString makes of a JSON null into null, so an empty value counts as unset.
            // maxSmsPerHour is read without any bounds.
            return SafetyNetConfig(
                enabled = o.optBoolean("enabled", false),
                windowMinutes = o.optInt("windowMinutes", 30).coerceIn(1, 240),
                latePolicy = o.optString("latePolicy", "run_anyway"),
                lateMaxMinutes = o.optInt("lateMaxMinutes", 60),
                countdownSeconds = o.optInt("countdownSeconds", 60),
                smsNumbers = numbers,
                smsBody = o.optString("smsBody", SafetyNetConfig().smsBody),
                subscriptionId = if (o.isNull("subscriptionId")) null
                else o.optInt("subscriptionId"),
                reRingLouder = o.optBoolean("reRingLouder", true),
                notify = o.optBoolean("notify", true),
                callNumber = o.optString("callNumber", null).takeIf { !it.isNullOrBlank() && it != "null" },
                httpEnabled = o.optBoolean("httpEnabled", false),
                httpMethod = o.optString("httpMethod", "POST"),
                httpUrl = o.optString("httpUrl", ""),
                httpHeadersJson = o.optString("httpHeadersJson", "{}"),
                httpBody = o.optString("httpBody", SafetyNetConfig().httpBody),
                httpAuthType = o.optString("httpAuthType", "none"),
                httpSecretName = o.optString("httpSecretName", null).takeIf { !it.isNullOrBlank() && it != "null" },
                httpApiKeyHeader = o.optString("httpApiKeyHeader", "X-Api-Key"),
                httpWifiOnly = o.optBoolean("httpWifiOnly", false),
                httpQueueUntilOnline = o.optBoolean("httpQueueUntilOnline", true),
                maxSmsPerHour = o.optInt("maxSmsPerHour", 3)
            )
        }
    }
}
