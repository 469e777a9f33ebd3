/*
 * Keeps a per-contact book of field cells, each a revision string plus a value, in shared
 * preferences and reconciles it with a peer app through that app's content provider. Local edits
 * get one revision in editAll and go through merge, where the greater revision wins under a lock.
 * They are then pushed to the peer in chunks of 30 keys by exchange, and the peer's reply is
 * merged back as peer data. snapshot is the common read path, and in com.ussdguard it also folds
 * in profiles from an older table. values flattens cells into plain field values for profile,
 * profiles, mode and people.
 */
package co.veldatec.contacts

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.BaseColumns
import android.provider.ContactsContract
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import java.util.UUID

/** Contact Book kept in shared preferences and exchanged with the peer app's content provider. */
object ContactBook {
    /**
     * Key of a non-contact entry that edit accepts besides numeric contact ids; mode reads its
     * flattened values.
     */
    const val MODE = "activeMode"

    private val peerPackages = listOf("com.ussdguard", "co.veldatec.qsms")
    /**
     * Guards every read-modify-write of the shared book; merge calls snapshot while holding it,
     * which works because JVM monitors are reentrant.
     */
    private val mutex = Any()
    private const val SUFFIX = ".contact-book"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("shared_contact_book", Context.MODE_PRIVATE)

    private fun legacy(context: Context): SharedPreferences =
        context.getSharedPreferences("qphone_contact_profiles", Context.MODE_PRIVATE)

    /**
     * Null or malformed JSON yields an empty object, so callers never handle parse exceptions.
     */
    private fun parse(value: String?) = runCatching { JSONObject(value ?: "") }.getOrDefault(JSONObject())

    private fun peer(context: Context): Uri {
        val peerPackage = peerPackages.first { it != context.packageName }
        // The provider must belong to the peer package and carry this app's signing certificate.
        val owner = context.packageManager.resolveContentProvider(peerPackage + SUFFIX, 0)?.packageName
        if (owner != peerPackage || context.packageManager.checkSignatures(context.packageName, owner) != PackageManager.SIGNATURE_MATCH) {
            throw SecurityException("Peer provider is not the signed peer app")
        }
        return Uri.parse("content://" + peerPackage + SUFFIX)
    }
    private fun uri(context: Context) = Uri.parse("content://${context.packageName}$SUFFIX")

    private fun canRead(context: Context) =
        context.checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED

    data class Identity(val id: Long, val name: String?, val number: String? = null)

    /**
     * Returns null for a blank number, missing READ_CONTACTS, no match or a failing query;
     * otherwise only the first lookup row is used.
     */
    fun contact(context: Context, number: String): Identity? {
        if (number.isBlank() || !canRead(context)) return null
        val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number))
        return runCatching {
            context.contentResolver.query(
                uri, arrayOf(BaseColumns._ID, ContactsContract.PhoneLookup.DISPLAY_NAME),
                null, null, null
            )?.use { if (it.moveToFirst()) Identity(it.getLong(0), it.getString(1), number) else null }
        }.getOrNull()
    }

    fun snapshot(context: Context): JSONObject {
        val out = JSONObject()
        synchronized(mutex) {
            // Non-string preference values are skipped; each stored string becomes a map of field
            // to cell.
            for ((key, value) in prefs(context).all) {
                if (value is String) out.put(key, parse(value))
            }
            // Profiles from the old table carry no revision; they are exposed as "legacy" cells
            // for keys the shared book does not have yet.
            if (context.packageName == "com.ussdguard") for ((key, value) in legacy(context).all) {
                if (out.has(key) || value !is String) continue
                val old = parse(value)
                out.put(key, JSONObject().apply {
                    // Every old field is wrapped as a cell with rev "legacy", so merge treats it
                    // as the weakest revision.
                    old.keys().forEach { field -> put(field, JSONObject().put("rev", "legacy").put("value", old.get(field))) }
                })
            }
        }
        return out
    }

    /**
     * Drops non-object cells, null values and empty arrays, e.g.
     * {"tags":{"value":[]},"name":{"value":"A"}} becomes {"name":"A"}.
     */
    internal fun values(entry: JSONObject?): JSONObject {
        val out = JSONObject()
        entry?.keys()?.forEach { field ->
            val cell = entry.optJSONObject(field) ?: return@forEach
            if (!cell.isNull("value")) {
                val value = cell.opt("value")
                if (value !is JSONArray || value.length() > 0) out.put(field, value)
            }
        }
        // Businesses and organisations carry no age or gender.
        if (out.optString("kind") in setOf("business", "organisation")) {
            out.remove("age")
            out.remove("gender")
        }
        ContactCircles.project(out)
        return out
    }

    /** Lower-cased group names used by enabled call-lock rules that hide, answer or dial. */
    private fun protectedPeerTags(context: Context): Set<String> {
        // Only com.ussdguard keeps call-lock rules, so any other app protects no tags.
        if (context.packageName != "com.ussdguard") return emptySet()
        val raw = context.getSharedPreferences("qphone_call_locks", Context.MODE_PRIVATE).getString("rules", "[]")
        val rules = runCatching { JSONArray(raw) }.getOrNull() ?: return emptySet()
        return (0 until rules.length()).mapNotNull { index ->
            val rule = rules.optJSONObject(index) ?: return@mapNotNull null
            val who = rule.optJSONObject("who") ?: return@mapNotNull null
            // A rule without an "enabled" flag counts as enabled.
            if (who.optString("kind") != "group" || !rule.optBoolean("enabled", true)) return@mapNotNull null
            // Missing flags read as false, so a rule must set at least one of the three to true.
            if (listOf("hideLog", "answer", "dial").none(rule::optBoolean)) return@mapNotNull null
            who.optString("value").lowercase()
        }.toSet()
    }

    /** Keeps protected tags of the current value that the candidate would drop. */
    private fun retainProtectedTags(current: JSONObject?, candidate: JSONObject, protected: Set<String>): JSONObject {
        current ?: return candidate
        val inherited = current.optJSONArray("value") ?: return candidate
        val incoming = candidate.optJSONArray("value") ?: JSONArray()
        // Incoming tags keep their order and retained protected tags are appended after them;
        // matching ignores case.
        val tags = (0 until incoming.length()).map(incoming::optString).toMutableList()
        val retained = (0 until inherited.length()).map(inherited::optString).filter { tag ->
            tag.lowercase() in protected && tags.none { it.equals(tag, true) }
        }
        if (retained.isEmpty()) return candidate
        // Example: current ["Family","b"], candidate ["a"] with rev R, protected {"family"} gives
        // ["a","Family"] with rev "R~". The longer string compares greater than R, so a repeat of
        // the same peer cell no longer wins.
        return JSONObject().put("rev", candidate.optString("rev") + "~").put("value", JSONArray(tags + retained))
    }

    /** Merges newer field revisions into the book; returns true when something was stored. */
    fun merge(context: Context, incoming: JSONObject, fromPeer: Boolean = false): Boolean {
        // Protected tags are only applied to data arriving from the peer, never to local edits.
        val protectedTags = if (fromPeer) protectedPeerTags(context) else emptySet()
        val changed = synchronized(mutex) {
            val snapshot = snapshot(context)
            val editor = prefs(context).edit()
            var any = false
            for (key in incoming.keys()) {
                val update = incoming.optJSONObject(key) ?: continue
                // The entry starts from the snapshot, so if any field changes, legacy cells of
                // that key are written into the shared book along with it.
                val entry = snapshot.optJSONObject(key) ?: JSONObject()
                var entryChanged = false
                for (field in update.keys()) {
                    val cell = update.optJSONObject(field) ?: continue
                    val rev = cell.optString("rev")
                    val old = entry.optJSONObject(field)?.optString("rev").orEmpty()
                    // Revisions compare as plain strings, which orders correctly only because
                    // editAll zero-pads the timestamp.
                    val merged = if (field == "tags" && protectedTags.isNotEmpty()) {
                        retainProtectedTags(entry.optJSONObject(field), cell, protectedTags)
                    } else cell
                    // An empty slot takes any value; a legacy cell never overwrites and is always
                    // overwritten; otherwise the greater revision wins.
                    if (old.isEmpty() || (rev != "legacy" && (old == "legacy" || rev > old))) {
                        entry.put(field, merged); entryChanged = true
                    }
                }
                if (entryChanged) { editor.putString(key, entry.toString()); any = true }
            }
            // commit runs only when some entry changed, and its result decides whether the merge
            // counts as stored.
            any && editor.commit()
        }
        // Observers are notified outside the lock and only after a successful commit.
        if (changed) context.contentResolver.notifyChange(uri(context), null)
        return changed
    }

    private fun exchange(context: Context, keys: List<String>, local: JSONObject) {
        val out = JSONObject()
        // Keys with no local entry are still sent in "keys" but carry no payload, so the peer can
        // answer with its own cells for them.
        keys.forEach { key -> local.optJSONObject(key)?.let { out.put(key, it) } }
        val reply = runCatching {
            context.contentResolver.call(peer(context), "sync", null,
                Bundle().apply { putStringArrayList("keys", ArrayList(keys)); putString("payload", out.toString()) })
        }.getOrNull()
        // A failing or absent provider call is ignored; the reply goes through merge with peer
        // rules, so stale cells lose to newer local ones.
        reply?.getString("payload")?.let { merge(context, parse(it), fromPeer = true) }
    }

    /** Fetch the peer's key set once, then exchange the union of both key sets. */
    fun sync(context: Context) {
        // If the peer cannot be reached or returns no key list, sync does nothing.
        val keys = runCatching { context.contentResolver.call(peer(context), "keys", null, null) }.getOrNull()
            ?.getStringArrayList("keys") ?: return
        val local = snapshot(context)
        (keys + local.keys().asSequence()).distinct().chunked(30).forEach { chunk ->
            exchange(context, chunk, local)
        }
    }

    fun edit(context: Context, key: String, changes: JSONObject): Boolean {
        // Accepts MODE, "tagCatalog" or a positive numeric id; "0", "-3" or other text returns
        // false.
        if (key != MODE && key != "tagCatalog" && key.toLongOrNull()?.let { it > 0 } != true) return false
        // Pulls the peer's cells for this key first, so the peer's newer values are merged before
        // the new revision is stamped.
        exchange(context, listOf(key), snapshot(context))
        return editAll(context, JSONObject().put(key, changes))
    }

    /** Edit many Contact Book entries under one peer-visible revision. */
    fun editAll(context: Context, changes: JSONObject): Boolean {
        // Zero-padded time keeps revisions ordered as strings; the UUID separates edits made
        // within the same millisecond.
        val rev = "%017d:%s".format(Locale.ROOT, System.currentTimeMillis(), UUID.randomUUID())
        val update = JSONObject()
        for (key in changes.keys()) {
            val cells = changes.optJSONObject(key) ?: continue
            update.put(key, JSONObject().apply {
                cells.keys().forEach { field -> put(field, JSONObject().put("rev", rev).put("value", cells.get(field))) }
            })
        }
        // If merge stored nothing, for example because every cell lost on revision, nothing is
        // pushed and the edit reports false.
        if (!merge(context, update)) return false
        // Re-reads after the merge so the pushed cells include the revisions just written.
        val local = snapshot(context)
        update.keys().asSequence().toList().chunked(30).forEach { exchange(context, it, local) }
        return true
    }

    /**
     * Falls back to the raw legacy profile, which is not flattened, and gives an empty object when
     * neither table has the id.
     */
    fun profile(context: Context, id: Long): JSONObject = prefs(context).getString(id.toString(), null)
        ?.let { values(parse(it)) } ?: parse(legacy(context).getString(id.toString(), null))

    fun profiles(context: Context): JSONObject {
        // Each call first runs a full sync with the peer before reading.
        sync(context)
        val raw = snapshot(context)
        return JSONObject().apply {
            // Only numeric keys are kept, so MODE and "tagCatalog" entries never appear as
            // profiles.
            raw.keys().forEach { key -> if (key.toLongOrNull() != null) put(key, values(raw.optJSONObject(key))) }
        }
    }

    fun mode(context: Context) = values(parse(prefs(context).getString(MODE, null)))

    fun people(context: Context): JSONArray {
        val out = JSONArray()
        if (!canRead(context)) return out
        val profiles = profiles(context)
        val projection = arrayOf(
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
        )
        // Insertion order keeps contacts in cursor order while later rows of the same contact add
        // numbers.
        val people = linkedMapOf<Long, JSONObject>()
        context.contentResolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, null,
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                val id = cursor.getLong(0)
                // Phone rows whose contact has no profile or an empty profile are skipped
                // entirely.
                val profile = profiles.optJSONObject(id.toString()) ?: continue
                if (profile.length() == 0) continue
                val number = cursor.getString(2) ?: continue
                val existing = people[id]
                if (existing != null) {
                    existing.optJSONArray("numbers")?.put(number)
                } else {
                    // The first number seen becomes "number" and also stands in for a missing
                    // display name.
                    people[id] = JSONObject()
                        .put("id", id).put("name", cursor.getString(1) ?: number)
                        .put("number", number).put("numbers", JSONArray().put(number))
                        .put("profile", profile)
                }
            }
        }
        people.values.forEach(out::put)
        return out
    }
}
