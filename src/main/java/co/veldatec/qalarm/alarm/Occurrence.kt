/*
 * Serializes one alarm occurrence to and from a JSONObject, storing its state as the enum name and
 * its history as a JSON array of entry objects.
 */
package co.veldatec.qalarm.alarm

import org.json.JSONArray
import org.json.JSONObject

/** One scheduled event at a specific time for a parent alarm. */
data class Occurrence(
    val id: String,
    val alarmId: String,
    val scheduledAt: String,
    val state: OccurrenceState,
    val ringCount: Int = 0,
    val snoozeCount: Int = 0,
    val firstRingAt: String? = null,
    val history: List<JSONObject> = listOf(),
) {
    /**
     * A null firstRingAt is written as JSONObject.NULL, so the key is kept with an explicit null
     * instead of being left out.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("alarmId", alarmId)
        .put("scheduledAt", scheduledAt)
        .put("state", state.name)
        .put("ringCount", ringCount)
        .put("snoozeCount", snoozeCount)
        .put("history", JSONArray().apply { history.forEach { put(it) } })
        .put("firstRingAt", firstRingAt ?: JSONObject.NULL)

    companion object {
        fun from(o: JSONObject): Occurrence {
            val hist = mutableListOf<JSONObject>()
            val arr = o.optJSONArray("history")
            // A missing history array gives an empty list, and any entry that is not an object
            // makes getJSONObject throw.
            if (arr != null) for (i in 0 until arr.length()) hist += arr.getJSONObject(i)
            // id, alarmId, scheduledAt and state must be present or getString throws; an unknown
            // state falls back to scheduled, counts default to 0, and a blank firstRingAt or the
            // text "null" that optString makes of a JSON null becomes null.
            return Occurrence(
                id = o.getString("id"),
                alarmId = o.getString("alarmId"),
                scheduledAt = o.getString("scheduledAt"),
                state = OccurrenceState.parse(o.getString("state")),
                ringCount = o.optInt("ringCount", 0),
                snoozeCount = o.optInt("snoozeCount", 0),
                firstRingAt = o.optString("firstRingAt", null)?.takeIf { it.isNotBlank() && it != "null" },
                history = hist,
            )
        }
    }
}
