/*
 * Exposes a ContentProvider whose table operations are all stubs; its real entry point is call,
 * which lets this app or an app with the same signing certificate read or push contact-book data.
 * call checks the caller's uid first, then dispatches on the method name. "keys" lists every key
 * in the current ContactBook snapshot. "sync" merges the incoming JSON payload and then answers
 * with up to 30 requested entries from the refreshed snapshot.
 */
package co.veldatec.contacts

import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.Process
import org.json.JSONObject

class ContactBookProvider : ContentProvider() {
    override fun onCreate(): Boolean = true
    /**
     * Queries return no cursor, and the write operations below report zero rows, so data moves
     * only through call.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        val context = requireNotNull(context)
        // Read during the binder transaction, this is the uid of the calling app rather than this
        // process.
        val caller = Binder.getCallingUid()
        // Only this app or apps signed with the same certificate may call in.
        if (caller != Process.myUid() &&
            context.packageManager.checkSignatures(caller, Process.myUid()) != PackageManager.SIGNATURE_MATCH) {
            throw SecurityException("Same Acme signing certificate required")
        }
        if (method == "keys") return Bundle().apply {
            putStringArrayList("keys", ArrayList(ContactBook.snapshot(context).keys().asSequence().toList()))
        }
        if (method != "sync") throw IllegalArgumentException("Unsupported method")
        // A missing or malformed payload becomes an empty object, so the merge still runs and a
        // reply is still built.
        val incoming = runCatching { JSONObject(extras?.getString("payload").orEmpty()) }.getOrDefault(JSONObject())
        ContactBook.merge(context, incoming, true)
        // The snapshot is taken after the merge, so entries just pushed by the caller can be
        // returned.
        val now = ContactBook.snapshot(context)
        return Bundle().apply {
            val requested = JSONObject()
            // Only the first 30 requested keys are answered; keys that are absent or don't hold an
            // object are silently left out.
            extras?.getStringArrayList("keys").orEmpty().take(30).forEach { key ->
                now.optJSONObject(key)?.let { requested.put(key, it) }
            }
            putString("payload", requested.toString())
        }
    }
}
