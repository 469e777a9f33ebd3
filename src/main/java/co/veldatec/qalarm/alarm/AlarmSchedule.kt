/*
 * Holds one alarm's recurrence settings (time of day plus kind-specific fields such as weekdays,
 * interval, explicit dates, shift cycle and holiday policy) and converts them to and from a
 * JSONObject. toJson writes every field, and from reads them back, filling the constructor
 * defaults for missing keys, so a record written by toJson survives a round trip except where from
 * normalises values.
 */
package co.veldatec.qalarm.alarm

import org.json.JSONArray
import org.json.JSONObject

data class AlarmSchedule(
    val kind: String,
    val hour: Int,
    val minute: Int,
    val date: String? = null,
    val weekdays: List<Int> = listOf(1,2,3,4,5),
    val everyNDays: Int = 1,
    val anchorDate: String? = null,
    val dates: List<String> = emptyList(),
    val shiftOnDays: Int = 4,
    val shiftOffDays: Int = 4,
    val holidayPolicy: String = "ring",
) {
    /**
     * putOpt skips the key when date or anchorDate is null, so from sees the key as absent and
     * yields null again.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("kind", kind)
        .put("hour", hour)
        .put("minute", minute)
        .putOpt("date", date)
        .putOpt("anchorDate", anchorDate)
        .put("weekdays", JSONArray(weekdays))
        .put("everyNDays", everyNDays)
        .put("dates", JSONArray(dates))
        .put("shiftOnDays", shiftOnDays)
        .put("shiftOffDays", shiftOffDays)
        .put("holidayPolicy", holidayPolicy)

    companion object {
        fun from(o: JSONObject): AlarmSchedule {
            val wd = mutableListOf<Int>()
            // A missing or empty weekdays array falls back to 1..5 below, so an empty weekday list
            // never survives a round trip.
            o.optJSONArray("weekdays")?.let { arr -> for (i in 0 until arr.length()) wd += arr.getInt(i) }
            val dates = mutableListOf<String>()
            o.optJSONArray("dates")?.let { arr -> for (i in 0 until arr.length()) dates += arr.getString(i) }
            return AlarmSchedule(
                kind = o.getString("kind"),
                hour = o.getInt("hour"),
                minute = o.getInt("minute"),
                date = o.optString("date", null)?.takeIf { it.isNotBlank() },
                weekdays = wd.ifEmpty { listOf(1,2,3,4,5) },
                everyNDays = o.optInt("everyNDays", 1),
                anchorDate = o.optString("anchorDate", null)?.takeIf { it.isNotBlank() },
                dates = dates,
                shiftOnDays = o.optInt("shiftOnDays", 4).coerceAtLeast(1),
                shiftOffDays = o.optInt("shiftOffDays", 4).coerceAtLeast(0),
                holidayPolicy = o.optString("holidayPolicy", "ring"))
        }
    }
}
