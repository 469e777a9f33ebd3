package co.veldatec.contacts

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageInfo
import android.content.pm.ProviderInfo
import android.content.pm.Signature
import android.database.MatrixCursor
import android.net.Uri
import co.veldatec.qalarm.app
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver

/**
 * Test helpers: the peer app com.ussdguard (own package name and preferences, its ContactBookProvider
 * registered under its authority) and a device address book with two contacts.
 */
fun peer(): Context = object : ContextWrapper(app()) {
    override fun getPackageName() = "com.ussdguard"
    override fun getSharedPreferences(name: String, mode: Int) = baseContext.getSharedPreferences("peer_$name", mode)
}

/** Device contacts: id, display name, numbers. */
val addressBook = listOf(Triple(7L, "Ann", listOf("+27820000007", "+27830000007")), Triple(8L, "Bob", listOf("+27820000008")))

class AddressBookProvider : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
        MatrixCursor(projection).apply {
            // Phone lookup answers the contact holding the number; the phone table lists every number.
            if (uri.pathSegments.first() == "phone_lookup") {
                addressBook.firstOrNull { uri.lastPathSegment in it.third }?.let { addRow(arrayOf<Any>(it.first, it.second)) }
            } else addressBook.forEach { (id, name, numbers) -> numbers.forEach { addRow(arrayOf<Any>(id, name, it)) } }
        }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
}

/** Installs [packageName] as the app holding the peer's authority, signed "0a" like this app unless told. */
fun installPeer(packageName: String = "com.ussdguard", signature: String = "0a") {
    val pm = shadowOf(app().packageManager)
    pm.getInternalMutablePackageInfo(app().packageName).signatures = arrayOf(Signature("0a"))
    pm.installPackage(PackageInfo().apply {
        this.packageName = packageName
        providers = arrayOf(ProviderInfo().apply { authority = "com.ussdguard.contact-book"; this.packageName = packageName })
        signatures = arrayOf(Signature(signature))
    })
}

/** Installs and registers the peer's provider and the address book, and grants READ_CONTACTS. */
fun connectPeer(): ContactBookProvider {
    shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS)
    installPeer()
    ShadowContentResolver.registerProviderInternal("com.android.contacts", AddressBookProvider())
    return ContactBookProvider().apply {
        attachInfo(peer(), ProviderInfo().apply { authority = "com.ussdguard.contact-book"; exported = true })
        ShadowContentResolver.registerProviderInternal("com.ussdguard.contact-book", this)
    }
}
