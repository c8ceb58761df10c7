/*
 * STAND-IN for the device's Android Keystore, which the JVM and Robolectric don't have.
 *
 * Install it on the host side of a run, before the library touches a keystore key (in a
 * Robolectric test: in @Before, so that it is installed from the test's own sandbox):
 *
 *     AndroidKeyStoreStandIn.install()
 *
 * It registers a JCA provider named "AndroidKeyStore" with the two services that Tink's
 * AndroidKeystoreKmsClient and AndroidKeystoreAesGcm use: KeyStore "AndroidKeyStore" (load,
 * containsAlias, getKey, deleteEntry) and KeyGenerator "AES" initialized with a
 * KeyGenParameterSpec (alias and key size). Keys are random AES keys kept in memory for the life
 * of the process (of the sandbox under Robolectric); unlike a device's keys, they are plain
 * SecretKeySpecs, so Cipher "AES/GCM/NoPadding" of the platform's own providers uses them.
 */
package org.bralaren.android.stubs.keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object AndroidKeyStoreStandIn {
    private const val NAME = "AndroidKeyStore"
    private val keys = ConcurrentHashMap<String, SecretKey>()

    /** Registers the provider; replaces one that another class loader (another sandbox) left. */
    @JvmStatic
    fun install() {
        val present = Security.getProvider(NAME)
        if (present is AndroidKeyStoreProvider) return
        if (present != null) Security.removeProvider(NAME)
        Security.addProvider(AndroidKeyStoreProvider())
    }

    class AndroidKeyStoreProvider : Provider(NAME, 1.0, "In-memory Android Keystore stand-in") {
        init {
            put("KeyStore.$NAME", InMemoryKeyStore::class.java.name)
            put("KeyGenerator.AES", AesKeyGenerator::class.java.name)
        }
    }

    class AesKeyGenerator : KeyGeneratorSpi() {
        private var alias: String? = null
        private var keySize = 256
        private var random = SecureRandom()

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            val spec = params as? KeyGenParameterSpec
                ?: throw java.security.InvalidAlgorithmParameterException("KeyGenParameterSpec required")
            alias = spec.keystoreAlias
            if (spec.keySize > 0) keySize = spec.keySize
            random?.let { this.random = it }
        }

        override fun engineInit(random: SecureRandom?) =
            throw UnsupportedOperationException("KeyGenParameterSpec required")

        override fun engineInit(keysize: Int, random: SecureRandom?) =
            throw UnsupportedOperationException("KeyGenParameterSpec required")

        override fun engineGenerateKey(): SecretKey {
            val alias = alias ?: throw IllegalStateException("not initialized")
            val key = SecretKeySpec(ByteArray(keySize / 8).also { random.nextBytes(it) }, "AES")
            keys[alias] = key
            return key
        }
    }

    class InMemoryKeyStore : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key?, password: CharArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("keys are made by KeyGenerator")
        override fun engineSetKeyEntry(alias: String, key: ByteArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("keys are made by KeyGenerator")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate?) =
            throw UnsupportedOperationException("no certificates")
        override fun engineStore(stream: OutputStream?, password: CharArray?) =
            throw UnsupportedOperationException("in memory only")
    }
}
