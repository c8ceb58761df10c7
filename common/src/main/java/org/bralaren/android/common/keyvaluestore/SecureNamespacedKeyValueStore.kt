/*
 * Wraps a parent store and encrypts each value with a Tink AEAD before writing it, then decrypts
 * it on read; names and namespaces are passed through unchanged. Each encrypt and decrypt asks the
 * crypto provider for the key at the android-keystore URL, so the key is fetched or created when
 * it is first used. Removals go straight to the parent because no value bytes are involved.
 */
package org.bralaren.android.common.keyvaluestore

import com.google.crypto.tink.Aead
import org.bralaren.android.common.util.CryptoProvider

/** [NamespacedKeyValueStore] that securely stores as a parent [NamespacedKeyValueStore]
 * Values (but not names and namespaces) are encrypted using the key created from the KMS Key `Resource URI`
 *
 * @param namespacedKeyValueStore parent [NamespacedKeyValueStore]
 * @param androidKeystoreKmsKeyPath `path` from an Android Keystore `Resource URI` for a KMS Key
 * @param cryptoProvider [CryptoProvider] used to create and get the key associated with the KMS Key URI built from [androidKeystoreKmsKeyPath]
 */
class SecureNamespacedKeyValueStore @JvmOverloads constructor(
    private val namespacedKeyValueStore: NamespacedKeyValueStore,
    private val androidKeystoreKmsKeyPath: String,
    private val cryptoProvider: CryptoProvider
) : NamespacedKeyValueStore {

    private fun kmsKeyUrl(): String = "android-keystore://$androidKeystoreKmsKeyPath"

    // "namespace.name" is used as associated data so a value can't be moved to another entry
    private fun encrypt(name: String, namespace: String, value: ByteArray): ByteArray {
        val aead: Aead = cryptoProvider.getOrCreateKmsKey(kmsKeyUrl())
        // Namespace comes first, so namespace "app" and name "token" give the bytes of
        // "app.token"; decrypt must build the same bytes in the same order.
        val associatedData = listOf(namespace, name).joinToString(".").toByteArray()
        return aead.encrypt(value, associatedData)
    }

    private fun decrypt(name: String, namespace: String, encryptedValue: ByteArray): ByteArray {
        val aead: Aead = cryptoProvider.getOrCreateKmsKey(kmsKeyUrl())
        val associatedData = listOf(namespace, name).joinToString(".").toByteArray()
        // Tink throws GeneralSecurityException when the ciphertext or associated data doesn't
        // match, so get passes that exception on instead of returning null.
        return aead.decrypt(encryptedValue, associatedData)
    }

    override suspend fun get(name: String, namespace: String): ByteArray? {
        // A missing entry returns null without fetching the key; only values that exist are
        // decrypted.
        return namespacedKeyValueStore.get(name, namespace)?.let { decrypt(name, namespace, it) }
    }

    /**
     * The parent only ever receives ciphertext, so reading it directly from the parent gives
     * encrypted bytes.
     */
    override suspend fun set(name: String, namespace: String, value: ByteArray) {
        namespacedKeyValueStore.set(name, namespace, encrypt(name, namespace, value))
    }

    override suspend fun remove(name: String, namespace: String): Int =
        namespacedKeyValueStore.remove(name, namespace)

    override suspend fun remove(namespace: String): Int = namespacedKeyValueStore.remove(namespace)

    override fun isSecure(): Boolean = true
}
