/*
 * Stores the three private Tink keysets of each connection in a KeyValueStore and loads them back,
 * encrypting them through CryptoProvider with an Android Keystore key on the way in and decrypting
 * them on the way out. Each public getter and setter hands a Keyset entry to the private get or
 * set, and keyName joins that entry's suffix to the alias's base name to form the store key. A get
 * returns null until the matching set has run for that alias and keyset. clearPrivateKeysetHandles
 * removes the entries of every Keyset under one base name.
 */
package org.bralaren.android.commonhealthclient.state

import com.google.crypto.tink.KeysetHandle
import org.bralaren.android.common.keyvaluestore.KeyValueStore
import org.bralaren.android.common.util.CryptoProvider
import org.bralaren.android.common.util.DefaultAndroidKeystoreClientWrapper
import org.bralaren.android.common.util.DefaultCryptoProvider

/**
 * Keeps each private keyset encrypted under the Android Keystore key named by
 * [privateKeyManagerAndroidKeyStoreUri], the way DefaultMasterKeyProvider keeps the master key,
 * so no private keyset is stored in clear.
 *
 * The keysets of alias "abc" are stored under the base name "KEY_ALIAS_BASE + abc", the same base
 * name DefaultInterappServiceAuthStateManager hands to [clearPrivateKeysetHandles].
 */
class DefaultInterappServicePrivateKeyManager(
    private val keyValueStore: KeyValueStore
) : InterappServicePrivateKeyManager {

    /**
     * Built here rather than passed in, so every instance encrypts through the Android Keystore
     * client.
     */
    private val cryptoProvider: CryptoProvider = DefaultCryptoProvider(DefaultAndroidKeystoreClientWrapper())

    /**
     * The suffix keeps the three keysets of one alias apart under a shared base name; a new entry
     * is also cleared by clearPrivateKeysetHandles, which walks values().
     */
    private enum class Keyset(val suffix: String) {
        connectionPrivateSigning("connection_private_signing_keyset"),
        connectionPrivateEncryption("connection_private_encryption_keyset"),
        readDataGroupPrivate("read_data_group_private_keyset")
    }

    override suspend fun getConnectionPrivateSigningKeysetHandle(connectionAlias: String) =
        get(connectionAlias, Keyset.connectionPrivateSigning)

    override suspend fun setConnectionPrivateSigningKeysetHandle(connectionAlias: String, connectionPrivateSigningKeysetHandle: KeysetHandle) =
        set(connectionAlias, Keyset.connectionPrivateSigning, connectionPrivateSigningKeysetHandle)

    override suspend fun getConnectionPrivateEncryptionKeysetHandle(connectionAlias: String) =
        get(connectionAlias, Keyset.connectionPrivateEncryption)

    override suspend fun setConnectionPrivateEncryptionKeysetHandle(connectionAlias: String, connectionPrivateEncryptionKeysetHandle: KeysetHandle) =
        set(connectionAlias, Keyset.connectionPrivateEncryption, connectionPrivateEncryptionKeysetHandle)

    override suspend fun getReadDataGroupPrivateKeysetHandle(connectionAlias: String) =
        get(connectionAlias, Keyset.readDataGroupPrivate)

    override suspend fun setReadDataGroupPrivateKeysetHandle(connectionAlias: String, readDataGroupPrivateKeysetHandle: KeysetHandle) =
        set(connectionAlias, Keyset.readDataGroupPrivate, readDataGroupPrivateKeysetHandle)

    override suspend fun clearPrivateKeysetHandles(keyBaseName: String) {
        // Expects the base name, not the alias: given "abc" it removes "abc.<suffix>", which does
        // not match the stored "KEY_ALIAS_BASE + abc.<suffix>". A key that is absent is simply not
        // removed.
        Keyset.values().forEach { keyValueStore.remove(keyName(keyBaseName, it)) }
    }

    private suspend fun get(connectionAlias: String, keyset: Keyset): KeysetHandle? {
        // A missing entry yields null without touching the keystore; otherwise the stored bytes
        // are decrypted back into a handle.
        return keyValueStore.get(keyName(keyBaseName(connectionAlias), keyset))?.let {
            cryptoProvider.deserializeKeysetHandleWithAndroidKmsKey(privateKeyManagerAndroidKeyStoreUri, it)
        }
    }

    private suspend fun set(connectionAlias: String, keyset: Keyset, keysetHandle: KeysetHandle) {
        // Only the encrypted bytes reach the store, and a second set for the same alias and keyset
        // overwrites the first.
        val encryptedKeysetBytes = cryptoProvider.serializeKeysetHandleWithAndroidKmsKey(
            privateKeyManagerAndroidKeyStoreUri,
            keysetHandle
        )
        keyValueStore.set(keyName(keyBaseName(connectionAlias), keyset), encryptedKeysetBytes)
    }

    companion object {
        /**
         * Stored keysets are encrypted under this key name, so get must read them back with the
         * same one.
         */
        const val privateKeyManagerAndroidKeyStoreUri = "android-keystore://interapp_service_private_key_manager"

        private fun keyBaseName(connectionAlias: String) = "KEY_ALIAS_BASE + $connectionAlias"

        /**
         * For alias "abc" and the signing keyset this gives "KEY_ALIAS_BASE +
         * abc.connection_private_signing_keyset".
         */
        private fun keyName(keyBaseName: String, keyset: Keyset) = "$keyBaseName.${keyset.suffix}"
    }
}
