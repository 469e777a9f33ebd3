/*
 * Holds an alarm's sound options and converts them to and from a JSONObject. toJson writes every
 * field, putting JSONObject.NULL for an absent uri or folderShuffle. from reads them back, using
 * the same defaults as the constructor for any missing keys.
 */
package co.veldatec.qalarm.alarm

import org.json.JSONObject

/** Sound configuration of an alarm. */
data class SoundSettings(
    val volume: Double = 1.0,
    val rampSeconds: Int = 30,
    val output: String = "speaker",
    val vibrate: Boolean = true,
    val flashCamera: Boolean = false,
    val flashScreen: Boolean = false,
    val ttsLabel: Boolean = false,
    val uri: String? = null,
    val folderShuffle: String? = null,
) {
    /**
     * JSONObject.put with a null value would drop the key, so JSONObject.NULL keeps uri and
     * folderShuffle present in the output.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("volume", volume).put("rampSeconds", rampSeconds).put("output", output)
        .put("vibrate", vibrate).put("flashCamera", flashCamera).put("flashScreen", flashScreen)
        .put("ttsLabel", ttsLabel)
        .put("uri", uri ?: JSONObject.NULL)
        .put("folderShuffle", folderShuffle ?: JSONObject.NULL)

    companion object {
        // A null object yields all defaults; otherwise a blank uri or folderShuffle string, such
        // as "  ", or the text "null" that optString makes of a JSON null, is turned back into null.
        fun from(o: JSONObject?): SoundSettings {
            if (o == null) return SoundSettings()
            return SoundSettings(
                volume = o.optDouble("volume", 1.0),
                rampSeconds = o.optInt("rampSeconds", 30),
                output = o.optString("output", "speaker"),
                vibrate = o.optBoolean("vibrate", true),
                flashCamera = o.optBoolean("flashCamera", false),
                flashScreen = o.optBoolean("flashScreen", false),
                ttsLabel = o.optBoolean("ttsLabel", false),
                uri = o.optString("uri", null)?.takeIf { it.isNotBlank() && it != "null" },
                folderShuffle = o.optString("folderShuffle", null)?.takeIf { it.isNotBlank() && it != "null" },
            )
        }
    }
}
