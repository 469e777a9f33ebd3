/*
 * AlarmRecord holds one alarm's complete settings as an immutable value and converts it to and
 * from org.json objects. toJson writes every field, and from reads them back. Nested schedule,
 * pause, sound and safety-net settings each go through their own toJson/from pair. Absent optional
 * values are stored as JSONObject.NULL, so a written record always carries every key.
 */
package co.veldatec.qalarm.alarm

import co.veldatec.qalarm.safetynet.SafetyNetConfig
import org.json.JSONArray
import org.json.JSONObject

/**
 * Constructor defaults match the fallbacks used by from for the snooze, sound and safety-net
 * fields, but not for the two wake-check fields.
 */
data class AlarmRecord(
    val id: String,
    val label: String,
    val enabled: Boolean,
    val groupId: String? = null,
    val schedule: AlarmSchedule,
    val skipNext: Boolean = false,
    val skippedDates: List<String> = emptyList(),
    val pause: PauseRange? = null,
    val challenge: String? = null,
    val challengeConfig: JSONObject? = null,
    val snoozeMinutes: Int = 9,
    val snoozeMax: Int = 3,
    val decreasingSnooze: Boolean = true,
    val blockVolumeSnooze: Boolean = true,
    val wakeCheckMinutes: Int? = 5,
    val wakeCheckGraceMinutes: Int? = 2,
    val sound: SoundSettings = SoundSettings(),
    val safetyNet: SafetyNetConfig = SafetyNetConfig(),
    val createdAt: String,
    val updatedAt: String,
) {
    /**
     * Writes nullable fields as JSONObject.NULL rather than leaving them out, so a later from call
     * can tell an explicit null apart from a value.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("label", label)
        put("enabled", enabled)
        put("groupId", groupId ?: JSONObject.NULL)
        put("schedule", schedule.toJson())
        put("skipNext", skipNext)
        // Each date string becomes one array element, and from reads them back in order with
        // getString.
        put("skippedDates", JSONArray(skippedDates))
        put("pause", pause?.toJson() ?: JSONObject.NULL)
        put("challenge", challenge ?: JSONObject.NULL)
        put("challengeConfig", challengeConfig ?: JSONObject.NULL)
        put("snoozeMinutes", snoozeMinutes)
        put("snoozeMax", snoozeMax)
        put("decreasingSnooze", decreasingSnooze)
        put("blockVolumeSnooze", blockVolumeSnooze)
        // A null here means no wake check, and from maps JSONObject.NULL back to null through
        // isNull.
        put("wakeCheckMinutes", wakeCheckMinutes ?: JSONObject.NULL)
        put("wakeCheckGraceMinutes", wakeCheckGraceMinutes ?: JSONObject.NULL)
        put("sound", sound.toJson())
        put("safetyNet", safetyNet.toJson())
        put("createdAt", createdAt)
        put("updatedAt", updatedAt)
    }

    companion object {
        /**
         * Only "id" and "schedule" use throwing getters, so a missing one raises JSONException;
         * the other keys fall back to defaults. For groupId and challenge, a blank value or the
         * text "null" becomes null. isNull is true for a missing key too, so an object without
         * "wakeCheckMinutes" yields null, not the constructor's 5.
         */
        fun from(o: JSONObject): AlarmRecord = AlarmRecord(
            id = o.getString("id"),
            label = o.optString("label", "Alarm"),
            enabled = o.optBoolean("enabled", true),
            // optString turns a JSON null into the text "null"
            groupId = o.optString("groupId", null).takeIf { !it.isNullOrBlank() && it != "null" },
            schedule = AlarmSchedule.from(o.getJSONObject("schedule")),
            skipNext = o.optBoolean("skipNext", false),
            skippedDates = o.optJSONArray("skippedDates")?.let { arr ->
                buildList { for (i in 0 until arr.length()) add(arr.getString(i)) }
            } ?: emptyList(),
            pause = PauseRange.from(o.optJSONObject("pause")),
            challenge = o.optString("challenge", null)
                .takeIf { !it.isNullOrBlank() && it != "null" },
            challengeConfig = o.optJSONObject("challengeConfig"),
            snoozeMinutes = o.optInt("snoozeMinutes", 9),
            snoozeMax = o.optInt("snoozeMax", 3),
            decreasingSnooze = o.optBoolean("decreasingSnooze", true),
            blockVolumeSnooze = o.optBoolean("blockVolumeSnooze", true),
            wakeCheckMinutes = if (o.isNull("wakeCheckMinutes")) null else o.optInt("wakeCheckMinutes"),
            wakeCheckGraceMinutes = if (o.isNull("wakeCheckGraceMinutes")) null else o.optInt("wakeCheckGraceMinutes"),
            sound = SoundSettings.from(o.optJSONObject("sound")),
            safetyNet = SafetyNetConfig.from(o.optJSONObject("safetyNet")),
            createdAt = o.optString("createdAt"),
            updatedAt = o.optString("updatedAt"),
        )
    }
}
