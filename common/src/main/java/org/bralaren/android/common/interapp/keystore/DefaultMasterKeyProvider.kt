/*
 * Creates, stores and loads a signing key pair through a key-value store, under the two string
 * names in KeystoreKey. The public keyset is stored as plain binary, and the private keyset is
 * stored encrypted under the Android Keystore key named by the URI constant. createKeysIfNeeded
 * and reset write the pair inside a job kept in initializeKeysJob. Both getters join that job
 * before reading, so a read that follows a started creation sees its result. Each byte array read
 * or written is zeroed once it has been used.
 */
package org.bralaren.android.common.interapp.keystore

import androidx.annotation.VisibleForTesting
import com.google.crypto.tink.KeysetHandle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.bralaren.android.common.interapp.InterappException
import org.bralaren.android.common.keyvaluestore.KeyValueStore
import org.bralaren.android.common.util.CryptoProvider
import timber.log.Timber

class DefaultMasterKeyProvider(
    internal val keyValueStore: KeyValueStore,
    private val cryptoProvider: CryptoProvider,
) : MasterKeyProvider {

    /**
     * Null until createKeysIfNeeded or reset first runs; until then the getters read the store
     * without waiting.
     */
    private var initializeKeysJob: Job? = null
    @VisibleForTesting
    companion object {
        const val masterKeyProviderAndroidKeyStoreUri = "android-keystore://master_key_provider"
        private val TAG: String by lazy { DefaultMasterKeyProvider::class.java.simpleName }

        internal enum class KeystoreKey(val value: String) {
            publicKey("master_public_key"),
            privateKey("master_private_key")
        }
    }

    override suspend fun createKeysIfNeeded() {
        initializeKeysJob = GlobalScope.launch {
            // The early return needs both entries; if only one exists, createMasterKey clears both
            // and writes a fresh pair.
            if(get(KeystoreKey.publicKey) != null && get(KeystoreKey.privateKey) != null) {
                return@launch
            }

            createMasterKey()
        }
        initializeKeysJob?.join()
    }

    override suspend fun getMasterPublicKeysetHandle(): KeysetHandle {
        initializeKeysJob?.join()
        val publicKeyBytes = get(KeystoreKey.publicKey)
        try {
            // A missing entry skips the block, and a failed deserialization is logged and falls
            // through, so both cases end in MalformedMasterKey; the finally zeroes the read bytes
            // even after a successful return.
            publicKeyBytes?.apply {
                try {
                    return cryptoProvider.deserializePublicKeysetHandleFromBinary(this)
                } catch (e: Exception) {
                    Timber.w(e, "Exception reading public key")
                }
            }
        } finally {
            publicKeyBytes?.fill(0)
        }
        throw InterappException.MalformedMasterKey("Cannot deserialize master key from keystore")
    }

    override suspend fun getMasterPrivateKeysetHandle(): KeysetHandle {
        initializeKeysJob?.join()
        val encryptedKeysetData = get(KeystoreKey.privateKey)
        try {
            encryptedKeysetData?.apply {
                try {
                    // It decrypts with the same keystore URI that createMasterKey used to encrypt,
                    // so the two must stay the same.
                    return cryptoProvider.deserializeKeysetHandleWithAndroidKmsKey(
                        masterKeyProviderAndroidKeyStoreUri,
                        this
                    )
                } catch (e: Exception) {
                    Timber.e(e, "Exception decrypting master private key")
                }
            }
        } finally {
            encryptedKeysetData?.fill(0)
        }
        throw InterappException.MalformedMasterKey("Cannot deserialize master private key from keystore")
    }

    private suspend fun createMasterKey() {
        withContext(Dispatchers.Default) {
            // Clearing first keeps a leftover entry from being paired with a newly generated key.
            clear()
            val keysetHandle = cryptoProvider.createSigningPrivateKeysetHandle()
            val encryptedKeysetHandleBytes = cryptoProvider.serializeKeysetHandleWithAndroidKmsKey(
                masterKeyProviderAndroidKeyStoreUri,
                keysetHandle
            )
            val publicKeysetHandle = keysetHandle.publicKeysetHandle
            val publicKeyBytes = cryptoProvider.serializePublicKeysetHandleToBinary(publicKeysetHandle)
            try {
                try {
                    // Both entries are written in concurrent child coroutines, and joinAll waits
                    // for both writes before the finally zeroes the serialized bytes.
                    KeystoreKey.values().map {
                        launch {
                            when (it) {
                                KeystoreKey.publicKey -> set(it, publicKeyBytes)
                                KeystoreKey.privateKey -> set(it, encryptedKeysetHandleBytes)
                            }
                        }
                    }.joinAll()
                } catch (e: Exception) {
                    Timber.e(e, "Exception storing keys")
                }
            } finally {
                encryptedKeysetHandleBytes.fill(0)
                publicKeyBytes.fill(0)
            }
        }
    }

    override suspend fun reset() {
        // The job is stored as in createKeysIfNeeded, so getters called during a reset wait for
        // the new pair.
        initializeKeysJob = GlobalScope.launch {
            clear()
            createMasterKey()
        }
        initializeKeysJob?.join()
    }

    private suspend fun clear() {
        withContext(Dispatchers.Default) {
            KeystoreKey.values().map {
                launch {
                    keyValueStore.remove(it.value)
                }
            }.joinAll()
        }
    }

    /**
     * Returns null when the store has no entry under the key's string name.
     */
    private suspend fun get(key: KeystoreKey): ByteArray? {
        return keyValueStore.get(key.value)
    }

    internal suspend fun set(key: KeystoreKey, value: ByteArray) {
        keyValueStore.set(key.value, value)
    }
}
