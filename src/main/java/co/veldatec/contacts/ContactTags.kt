/*
 * Keeps the tag catalog under the tagCatalog key in ContactBook, with entries keyed by the name
 * trimmed, lowercased and cut to 40 chars. catalog merges the defaults, the stored entries and the
 * tags found on profiles. addNames, setMeta and remove write entries, and remove leaves a removed
 * marker that hides the tag instead of deleting it.
 */
package co.veldatec.contacts

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

object ContactTags {
    const val KEY = "tagCatalog"
    val DEFAULTS = listOf("Family", "Friends", "Work", "Business")

    private fun key(name: String) = name.trim().lowercase(Locale.ROOT).take(40)
    fun catalog(context: Context): JSONArray {
        ContactBook.sync(context)
        val values = ContactBook.values(ContactBook.snapshot(context).optJSONObject(KEY))
        val result = linkedMapOf<String, JSONObject>()
        // Defaults go in first so that stored entries can restyle them or, when marked removed,
        // hide them.
        DEFAULTS.forEach { result[key(it)] = JSONObject().put("name", it) }
        values.keys().forEach { id ->
            val entry = values.optJSONObject(id) ?: return@forEach
            if (entry.optBoolean("removed")) result.remove(id) else result[id] = entry
        }
        val stored = ContactBook.profiles(context)
        stored.keys().forEach { contactId ->
            stored.optJSONObject(contactId)?.optJSONArray("tags")?.let { tags ->
                for (index in 0 until tags.length()) {
                    val name = tags.optString(index).trim().take(40)
                    val id = key(name)
                    // Profile tags are added only when they are not already listed and not marked
                    // removed, so a removed tag stays hidden while contacts still carry it.
                    if (name.isNotEmpty() && id !in result && values.optJSONObject(id)?.optBoolean("removed") != true) {
                        result[id] = JSONObject().put("name", name)
                    }
                }
            }
        }
        return JSONArray(result.values.sortedBy { it.optString("name").lowercase(Locale.ROOT) })
    }

    fun addNames(context: Context, names: List<String>): Boolean {
        val values = ContactBook.values(ContactBook.snapshot(context).optJSONObject(KEY))
        val changes = JSONObject()
        names
            .map { it.trim().take(40) }
            .filter { it.isNotEmpty() }
            .forEach { name ->
                val id = key(name)
                val current = values.optJSONObject(id)
                // Existing entries are left as they are, keeping their color and tint; a removed
                // one is written again, which brings it back.
                if (current == null || current.optBoolean("removed")) changes.put(id, JSONObject().put("name", name))
            }
        // When no name needs writing, true is returned without an edit.
        return changes.length() == 0 || ContactBook.edit(context, KEY, changes)
    }

    fun setMeta(context: Context, name: String, color: String, tint: Boolean): Boolean {
        val clean = name.trim().take(40)
        // The color must be # followed by six hex digits and is stored in uppercase, so #a1b2c3
        // becomes #A1B2C3.
        if (clean.isEmpty() || !color.matches(Regex("#[0-9A-Fa-f]{6}"))) return false
        return ContactBook.edit(
            context,
            KEY,
            JSONObject().put(
                key(clean),
                JSONObject().put("name", clean).put("color", color.uppercase(Locale.ROOT)).put("tint", tint)
            )
        )
    }

    fun remove(context: Context, name: String) =
        ContactBook.edit(
            context,
            KEY,
            JSONObject().put(key(name), JSONObject().put("name", name.trim()).put("removed", true))
        )
}
