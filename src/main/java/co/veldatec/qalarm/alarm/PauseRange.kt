/*
 * Holds a pause range's start and end strings and converts it to JSON and back; from returns null
 * for null input.
 */
package co.veldatec.qalarm.alarm

import org.json.JSONObject

/** A pause range { start, end }. */
data class PauseRange(val start: String, val end: String) {
    fun toJson(): JSONObject = JSONObject().put("start", start).put("end", end)
    companion object {
        fun from(o: JSONObject?): PauseRange? = o?.let {
            PauseRange(start = it.getString("start"), end = it.getString("end"))
        }
    }
}
