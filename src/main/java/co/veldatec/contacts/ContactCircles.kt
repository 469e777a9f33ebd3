/*
 * Manages named circles stored inside the contact book as "circle:" definition entries and
 * "circleMember:" entries on each profile. Names are compared by trimmed lowercase key, so "Faith
 * " and "faith" are one circle. names merges built-in starters with stored definitions. project
 * turns membership entries into a sorted "circles" array. addMembershipChanges and change build
 * patches for ContactBook to apply, and change can turn an existing tag into circle membership for
 * every profile carrying it.
 */
package co.veldatec.contacts

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object ContactCircles {
    private val starters = listOf("Social", "Faith", "Business", "Career", "Community")
    private const val DEFINITION = "circle:"
    private const val MEMBER = "circleMember:"
    private fun key(value: String) = value.trim().lowercase()
    /**
     * Collapses whitespace runs and caps at 40 characters, e.g. "  My   Team " becomes "My Team".
     */
    private fun label(value: String) = value.trim().replace(Regex("\\s+"), " ").take(40)
    /**
     * A null array gives an empty list, and blank entries are dropped.
     */
    fun strings(values: JSONArray?) = values?.let { list -> (0 until list.length()).map { list.optString(it) }.filter { it.isNotBlank() } }.orEmpty()
    fun names(context: Context): List<String> {
        val book = ContactBook.snapshot(context)
        // distinctBy keeps the first spelling, so a starter wins over a stored definition with the
        // same key; the result is sorted case-insensitively.
        return (starters + book.keys().asSequence().filter { it.startsWith(DEFINITION) }
            .mapNotNull { book.optJSONObject(it)?.optJSONObject("label")?.optString("value") }).distinctBy(::key).sortedBy(::key)
    }
    fun project(profile: JSONObject) {
        // The keys are copied to a list first, so removing entries doesn't alter the key set while
        // it is being iterated.
        val tokens = profile.keys().asSequence().filter { it.startsWith(MEMBER) }.toList()
        // Every membership entry is removed, but only non-blank string values become circle names.
        val circles = tokens.mapNotNull { profile.remove(it) as? String }.filter { it.isNotBlank() }
        // When there are no circles, no "circles" field is added.
        if (circles.isNotEmpty()) profile.put("circles", JSONArray(circles.sortedBy(::key)))
    }
    fun matches(profile: JSONObject, names: Collection<String>): Boolean {
        val allowed = strings(profile.optJSONArray("circles")).map(::key).toSet()
        return names.any { key(it) in allowed }
    }
    fun addMembershipChanges(context: Context, input: JSONObject, patch: JSONObject) {
        if (!input.has("circles")) return
        val definitions = names(context).associateBy(::key)
        val initial = strings(input.optJSONArray("initialCircles")).map(::key).toSet()
        // Requested circles with no definition are ignored.
        val requested = strings(input.optJSONArray("circles")).map(::key).filter(definitions::containsKey).toSet()
        (initial - requested).forEach { patch.put(MEMBER + it, JSONObject.NULL) }
        (requested - initial).forEach { patch.put(MEMBER + it, definitions.getValue(it)) }
    }
    // Group tags kept by the older call-backup build, mapped to contact ids (0 when not resolved).
    private fun legacyTags(context: Context, resolve: Boolean = true): Map<String, Set<Long>> {
        // Outside one specific application package there are no legacy tags.
        if (context.packageName != "com.ussdguard") return emptyMap()
        val raw = context.getSharedPreferences("qphone_call_backup", Context.MODE_PRIVATE).getString("extras", null)
        val annotations = runCatching { JSONObject(raw.orEmpty()).optJSONObject("annotations") }.getOrNull() ?: return emptyMap()
        val result = LinkedHashMap<String, MutableSet<Long>>()
        annotations.keys().forEach { number ->
            val item = annotations.optJSONObject(number) ?: return@forEach
            // The single "group" field is added to the "groups" list, and blank values are
            // filtered out below.
            val groups = strings(item.optJSONArray("groups")) + item.optString("group").ifBlank { "" }
            if (groups.none(String::isNotBlank)) return@forEach
            // With resolve, numbers that match no contact are skipped; without it, each tag is
            // recorded under id 0.
            val identity = if (resolve) ContactBook.contact(context, number) ?: return@forEach else null
            groups.filter(String::isNotBlank).forEach { result.getOrPut(it) { linkedSetOf() }.add(identity?.id ?: 0L) }
        }
        return result
    }

    fun directory(context: Context): JSONObject {
        val book = ContactBook.profiles(context)
        // Only tag names are needed here, so contact lookup is skipped.
        val tags = legacyTags(context, resolve = false).keys.toMutableSet()
        book.keys().forEach { tags += strings(book.optJSONObject(it)?.optJSONArray("tags")) }
        // Tags are sorted before removing duplicates, so the first spelling in sorted order is the
        // one kept.
        return JSONObject().put("circles", JSONArray(names(context))).put("tags", JSONArray(tags.sortedBy(::key).distinctBy(::key)))
    }

    fun change(
        context: Context,
        action: String,
        value: String,
        additional: Set<Long> = emptySet()
    ): JSONObject {
        val name = label(value)
        if (name.isEmpty()) return JSONObject().put("ok", false)
        // Syncs first, so the lookup below sees the latest stored definitions.
        ContactBook.sync(context)
        val existing = names(context).firstOrNull { key(it) == key(name) }
        val canonical = existing ?: name
        val update = JSONObject()
        // A definition is written only for a new name; an existing one keeps its stored spelling.
        if (existing == null) update.put(DEFINITION + key(name), JSONObject().put("label", name))
        var affected = 0
        if (action == "promote") {
            val book = ContactBook.profiles(context)
            val tagged = legacyTags(context).filterKeys { key(it) == key(value) }
                .values.flatten().toMutableSet()
            tagged += additional
            for (profileKey in book.keys()) {
                val profile = book.optJSONObject(profileKey)
                if (strings(profile?.optJSONArray("tags")).any { key(it) == key(value) }) {
                    // Only profiles whose keys parse as numbers can be added as contact ids.
                    profileKey.toLongOrNull()?.let(tagged::add)
                }
            }
            // The count includes contacts that are already members, even though they get no patch.
            affected = tagged.size
            for (id in tagged) {
                val profile = ContactBook.profile(context, id)
                // Contacts that are already in the circle are left out of the patch.
                if (!matches(profile, listOf(canonical))) {
                    update.put(id.toString(), JSONObject().put(MEMBER + key(canonical), canonical))
                }
            }
        }
        // When there is nothing to write, editAll is not called and the change counts as saved.
        val saved = update.length() == 0 || ContactBook.editAll(context, update)
        return JSONObject().put("ok", saved).put("name", canonical)
            .put("count", affected).put("circles", JSONArray(names(context)))
    }
}
