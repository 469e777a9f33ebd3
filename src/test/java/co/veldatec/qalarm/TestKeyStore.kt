/*
 * Registers a JCA provider named AndroidKeyStore, so code asking for that key store, or for an AES
 * key generator from that provider, gets these in-memory classes. Generator keeps the
 * KeyGenParameterSpec passed to its init, and generateKey makes random AES key bytes and saves
 * them in secretKeys under the spec's alias; Store reads and changes the same map. install has to
 * run before the code under test requests the key store. Nothing here clears the map, so keys stay
 * until an entry is deleted.
 */
package co.veldatec.qalarm

import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Test stand-in for the device's "AndroidKeyStore", which Robolectric lacks: an in-memory key store
 * whose AES generator keeps each key under the alias of the KeyGenParameterSpec it is given.
 */
object TestKeyStore : Provider("AndroidKeyStore", "1", "in-memory AndroidKeyStore for tests") {
    /**
     * Shared by every Store and Generator instance, because the JCA builds those from the class
     * names in the provider table.
     */
    private val secretKeys = mutableMapOf<String, SecretKey>()

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = secretKeys[alias]
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?) =
            secretKeys[alias]?.let { KeyStore.SecretKeyEntry(it) }
        // Only secret-key entries exist, so every certificate lookup gives null, and passwords are
        // ignored.
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        // Only SecretKey values are accepted; any other Key type fails the cast with
        // ClassCastException.
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) {
            secretKeys[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { secretKeys.remove(alias) }
        // The aliases are copied to a list, so the enumeration does not follow later changes to
        // the map.
        override fun engineAliases() = Collections.enumeration(secretKeys.keys.toList())
        override fun engineContainsAlias(alias: String) = alias in secretKeys
        override fun engineSize() = secretKeys.size
        override fun engineIsKeyEntry(alias: String) = alias in secretKeys
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        // Load and store do nothing because all state is in the map, but KeyStore.load must still
        // be called before the store can be used.
        override fun engineStore(stream: java.io.OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: java.io.InputStream?, password: CharArray?) {}
    }

    class Generator : KeyGeneratorSpi() {
        /**
         * Set only by the AlgorithmParameterSpec overload of init; the other overloads leave it
         * unchanged.
         */
        private var spec: android.security.keystore.KeyGenParameterSpec? = null
        override fun engineInit(random: SecureRandom?) {}
        override fun engineInit(keysize: Int, random: SecureRandom?) {}
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as android.security.keystore.KeyGenParameterSpec
        }
        override fun engineGenerateKey(): SecretKey {
            // Generating a key without a prior spec init throws NullPointerException here.
            val s = spec!!
            // The key size in the spec is in bits, so 256 gives 32 random bytes.
            return SecretKeySpec(ByteArray(s.keySize / 8).also { SecureRandom().nextBytes(it) }, "AES")
                .also { secretKeys[s.keystoreAlias] = it }
        }
    }

    init {
        // The JCA creates these classes by name through no-arg constructors, which is why their
        // state lives in the enclosing object.
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", Generator::class.java.name)
    }

    /**
     * The check by provider name means repeated calls add the provider only once.
     */
    fun install() { if (Security.getProvider(name) == null) Security.addProvider(this) }
}
