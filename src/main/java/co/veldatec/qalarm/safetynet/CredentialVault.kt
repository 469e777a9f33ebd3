/*
 * Encrypts string values with one AES-256-GCM key held in the Android Keystore and saves them in
 * private shared preferences. Each entry is two preference keys, "<key>.iv" and "<key>.data",
 * holding the Base64 IV and ciphertext. Only store creates the Keystore key, through ensureKey,
 * before loading it; retrieve and the other readers work on the stored pairs.
 */
package co.veldatec.qalarm.safetynet

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64

import java.security.KeyStore

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Credential vault. Stored values are sealed with a single
 * Android Keystore AES-GCM key.
 */
class CredentialVault(private val ctx: Context) {

    /**
     * Lazy, so the preferences file is opened on first use.
     */
    private val prefs: SharedPreferences by lazy {
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /** Seal and persist a credential value under [key]. */
    fun store(key: String, value: String) {
        // Must run before loadKey, whose cast fails while the alias does not yet exist.
        ensureKey()
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No IV is passed, so the cipher picks a fresh one; it is read back from cipher.iv and
        // must be saved to decrypt later.
        cipher.init(Cipher.ENCRYPT_MODE, loadKey())
        prefs.edit()
            .putString("$key.iv", Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
            .putString("$key.data", Base64.encodeToString(cipher.doFinal(value.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP))
            .apply()
    }

    /** Unseal and return the stored value, or null if absent or unreadable. */
    fun retrieve(key: String): String? {
        val iv = prefs.getString("$key.iv", null) ?: return null
        val data = prefs.getString("$key.data", null) ?: return null
        return try {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // The tag length must equal the 128 bits used when sealing; a wrong key, IV or altered
            // data makes doFinal throw.
            cipher.init(Cipher.DECRYPT_MODE, loadKey(), GCMParameterSpec(TAG_LENGTH_BITS, Base64.decode(iv, Base64.NO_WRAP)))
            String(cipher.doFinal(Base64.decode(data, Base64.NO_WRAP)), Charsets.UTF_8)
        } catch (e: Exception) {
            null
        }
    }

    /** Remove a stored credential. */
    fun delete(key: String) = prefs.edit().remove("$key.iv").remove("$key.data").apply()

    /** True if a value is present for [key]. */
    fun exists(key: String): Boolean = prefs.contains("$key.data")

    /** Return all credential IDs that have stored data. */
    fun listKeys(): List<String> =
        prefs.all.keys.filter { it.endsWith(".data") }.map { it.removeSuffix(".data") }

    private fun ensureKey() {
        val ks = KeyStore.getInstance(KEYSTORE_PROVIDER).apply { load(null) }
        // An existing key is reused, so every stored value shares the same key.
        if (ks.containsAlias(KEY_ALIAS)) return
        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build()
        // The key is generated inside the Keystore under the alias; nothing is returned or kept
        // here.
        KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE_PROVIDER)
            .apply { init(spec); generateKey() }
    }

    /**
     * getEntry gives null for a missing alias, so the cast throws; store calls ensureKey first and
     * retrieve catches the failure.
     */
    private fun loadKey(): SecretKey =
        (KeyStore.getInstance(KEYSTORE_PROVIDER).apply { load(null) }.getEntry(KEY_ALIAS, null)
                as KeyStore.SecretKeyEntry).secretKey

    companion object {
        private const val PREFS_NAME = "qalarm_safety_credentials"
        private const val KEYSTORE_PROVIDER = "AndroidKeyStore"
        private const val KEY_ALIAS = "qalarm_safety_credentials"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val TAG_LENGTH_BITS = 128
    }
}
