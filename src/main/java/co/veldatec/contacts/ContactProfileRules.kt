/*
 * Validates and normalises contact-profile edits from JSON into a clean change object, then hands
 * it to ContactBook. save handles one contact: it checks the enumerated fields, relationships,
 * metYear and location, marks sent but rejected fields as JSONObject.NULL, merges tags with the
 * stored profile, lets ContactCircles add circle changes, and writes with ContactBook.edit.
 * bulkSave applies a shared kind, city and location, added tags and added circles to many contacts
 * in one ContactBook.editAll call. Both record tag names in ContactTags only after the write
 * returns true.
 */
package co.veldatec.contacts

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar
import java.util.Locale

object ContactProfileRules {
    /**
     * Allowed values for each enumerated field. save rejects the whole edit when a non-blank value
     * falls outside its set, while bulkSave checks only kind.
     */
    val options = mapOf(
        "kind" to setOf("person", "business", "organisation"),
        "gender" to setOf("male", "female", "nonbinary", "other"),
        "age" to setOf("child", "teen", "young_adult", "adult", "older_adult", "senior")
    )
    val relationships = setOf(
        "family", "friend", "client", "lead", "colleague", "supplier", "service_provider", "community", "other"
    )

    /**
     * Returns a copy of the submitted location only when its id is 1 to 12 digits and its town
     * equals the input's city string, so a typed city with no matching location gives null. Copied
     * values are trimmed, cut to 140 chars, and dropped when empty or the text null.
     */
    fun location(input: JSONObject): JSONObject? {
        val location = input.optJSONObject("location") ?: return null
        val id = location.optString("id")
        if (!id.matches(Regex("[0-9]{1,12}")) || location.optString("town") != input.optString("city")) return null
        return JSONObject().also { saved ->
            listOf("id", "town", "province", "provinceId", "district", "districtId", "municipality", "municipalityId")
                .forEach { key -> location.optString(key).trim().takeUnless { it.isEmpty() || it == "null" }
                    ?.let { saved.put(key, it.take(140)) } }
        }
    }

    /**
     * A null array gives an empty list; entries are trimmed, cut to 40 chars and blanks dropped,
     * with duplicates kept.
     */
    fun tags(array: JSONArray?): List<String> = if (array == null) emptyList() else (0 until array.length())
        .map { array.optString(it).trim().take(40) }.filter { it.isNotBlank() }

    fun save(context: Context, id: Long, input: JSONObject): Boolean {
        if (id <= 0) return false
        val clean = JSONObject()
        options.forEach { (field, allowed) ->
            val value = if (input.isNull(field)) "" else input.optString(field)
            // Missing, null or blank values are not kept, and they are cleared later if the key
            // was sent; any other value outside the set fails the save.
            if (value in allowed) clean.put(field, value) else if (value.isNotBlank()) return false
        }
        val requestedRelationships = input.optJSONArray("relationships") ?: JSONArray()
        val relationshipNames = (0 until requestedRelationships.length()).map { requestedRelationships.optString(it) }
            .distinct()
        // A blank entry also fails here, since it is not in the set.
        if (relationshipNames.any { it !in relationships }) return false
        if (relationshipNames.isNotEmpty()) clean.put("relationships", JSONArray(relationshipNames))
        listOf("organisation", "role").forEach { field ->
            val text = if (input.isNull(field)) "" else input.optString(field).trim()
            if (text.isNotBlank()) clean.put(field, text.take(100))
        }
        // Gender and age are dropped for non-person kinds; because the input still has those keys,
        // the next step stores them as NULL, which clears old values.
        if (clean.optString("kind") in setOf("business", "organisation")) {
            clean.remove("gender")
            clean.remove("age")
        }
        listOf("kind", "gender", "age", "relationships", "organisation", "role", "metYear", "city", "tags")
            .forEach { field -> if (input.has(field) && !clean.has(field)) clean.put(field, JSONObject.NULL) }
        if (input.has("city") && !input.isNull("city")) clean.put("city", input.optString("city").trim().take(100))
        if (input.has("location")) clean.put("location", location(input) ?: JSONObject.NULL)
        if (input.has("metYear") && !input.isNull("metYear")) {
            // A non-numeric metYear reads as 0 and fails the range check.
            val year = input.optInt("metYear", 0)
            if (year !in 1900..Calendar.getInstance().get(Calendar.YEAR)) return false
            clean.put("metYear", year)
        }
        var newTags: List<String> = emptyList()
        input.optJSONArray("tags")?.let { submitted ->
            val initial = tags(input.optJSONArray("initialTags")).map { it.lowercase(Locale.ROOT) }.toSet()
            newTags = tags(submitted)
            // Stored tags are kept unless this edit removed them from its initial set.
            val submittedKeys = newTags.map { it.lowercase(Locale.ROOT) }.toSet()
            // Example: stored [Work, Gym], initialTags [Work, Gym], submitted [gym, Travel] keeps
            // Gym and drops Work; a stored tag missing from initialTags was added elsewhere, so it
            // stays.
            val preserved = tags(ContactBook.profile(context, id).optJSONArray("tags")).filter {
                val key = it.lowercase(Locale.ROOT)
                key !in initial || key in submittedKeys
            }
            // distinctBy keeps the first spelling, so preserved tags win over submitted case
            // variants: the example gives [Gym, Travel].
            clean.put("tags", JSONArray((preserved + newTags).distinctBy { it.lowercase(Locale.ROOT) }))
        }
        ContactCircles.addMembershipChanges(context, input, clean)
        // newTags holds every submitted tag, not only new ones; addNames skips names already in
        // the catalog.
        return ContactBook.edit(context, id.toString(), clean).also { saved ->
            if (saved && newTags.isNotEmpty()) ContactTags.addNames(context, newTags)
        }
    }

    fun bulkSave(context: Context, ids: List<Long>, input: JSONObject): Boolean {
        if (ids.isEmpty() || ids.any { it <= 0L }) return false
        val kind = input.optString("kind")
        if (kind.isNotBlank() && kind !in options.getValue("kind")) return false
        val city = input.optString("city").trim()
        val location = location(input)
        // A non-blank city needs a location whose town matches it, or the whole bulk edit fails.
        if (city.isNotBlank() && location == null) return false
        val added = tags(input.optJSONArray("addTags"))
        val changes = JSONObject()
        ids.distinct().forEach { id ->
            val profile = ContactBook.profile(context, id)
            val clean = JSONObject()
            if (kind.isNotBlank()) clean.put("kind", kind)
            if (location != null) clean.put("city", city).put("location", location)
            if (added.isNotEmpty()) {
                val combined = tags(profile.optJSONArray("tags")) + added
                clean.put("tags", JSONArray(combined.distinctBy { it.lowercase(Locale.ROOT) }))
            }
            val initialCircles = profile.optJSONArray("circles") ?: JSONArray()
            val addedCircles = input.optJSONArray("addCircles") ?: JSONArray()
            if (addedCircles.length() > 0) {
                val all = JSONArray()
                // The existing circles plus the added ones are passed as the initial and new
                // lists, so ContactCircles sees only the added circles as the change.
                listOf(initialCircles, addedCircles).forEach { items ->
                    repeat(items.length()) { all.put(items.get(it)) }
                }
                ContactCircles.addMembershipChanges(
                    context,
                    JSONObject().put("initialCircles", initialCircles).put("circles", all),
                    clean
                )
            }
            // Contacts with nothing to change are left out of the write.
            if (clean.length() > 0) changes.put(id.toString(), clean)
        }
        // With no changes nothing is written and true is returned; this case needs added to be
        // empty, since any added tag gives every contact a change.
        return (changes.length() == 0 || ContactBook.editAll(context, changes)).also { saved ->
            if (saved && added.isNotEmpty()) ContactTags.addNames(context, added)
        }
    }
}
