/*
 * Implements CryptoProvider by passing keyset work to CryptoHelpers and keystore-key work to the
 * injected wrapper. Each method that takes a keyUri asks the wrapper for that key's Aead on every
 * call, creating the key the first time, so no key is cached here.
 */
package org.bralaren.android.common.util

import com.google.crypto.tink.Aead
import com.google.crypto.tink.KeysetHandle
import com.google.crypto.tink.subtle.Random

class DefaultCryptoProvider(
    private val androidKeystoreClientWrapper: AndroidKeystoreClientWrapper
): CryptoProvider {
    override fun serializePublicKeysetHandleToBinary(keysetHandle: KeysetHandle) = CryptoHelpers.serializePublicKeysetHandleToBinary(keysetHandle)
    override fun createSigningPrivateKeysetHandle() = CryptoHelpers.createSigningPrivateKeysetHandle()
    override fun createHybridEncryptionPrivateKeysetHandle() = CryptoHelpers.createHybridEncryptionPrivateKeysetHandle()
    override fun deserializePublicKeysetHandleFromBinary(keysetHandleBytes: ByteArray) = CryptoHelpers.deserializePublicKeysetHandleFromBinary(keysetHandleBytes)
    override fun deserializePublicKeysetHandleFromJSON(keysetHandleJSON: String) = CryptoHelpers.deserializePublicKeysetHandleFromJsonString(keysetHandleJSON)
    override fun serializePublicKeysetHandleToJSON(keysetHandle: KeysetHandle) = CryptoHelpers.serializePublicKeysetHandleToJsonString(keysetHandle)
    /**
     * The keyset is written out wrapped by the keystore key at keyUri, and
     * deserializeKeysetHandleWithAndroidKmsKey must be given that same URI to read it back.
     */
    override fun serializeKeysetHandleWithAndroidKmsKey(keyUri: String, keysetHandle: KeysetHandle): ByteArray {
        return CryptoHelpers.serializeKeysetHandleWithAndroidKmsKey(
            androidKeystoreClientWrapper.getOrCreateKey(keyUri),
            keysetHandle
        )
    }
    override fun deserializeKeysetHandleWithAndroidKmsKey(keyUri: String, keysetHandleBytes: ByteArray): KeysetHandle {
        return CryptoHelpers.deserializeKeysetHandleWithAndroidKmsKey(
            androidKeystoreClientWrapper.getOrCreateKey(keyUri),
            keysetHandleBytes
        )
    }
    /**
     * Returns exactly length random bytes from Tink's Random; DatabasePassphraseManager uses this
     * for new passphrases.
     */
    override fun createRandomData(length: Int): ByteArray {
        return Random.randBytes(length)
    }
    /**
     * Gives the same result as calling encrypt on getOrCreateKmsKey(keyUri). decryptUnderKmsKey
     * accepts the output only with identical associatedData and the same keystore key.
     */
    override fun encryptUnderKmsKey(keyUri: String, content: ByteArray, associatedData: ByteArray): ByteArray {
        return androidKeystoreClientWrapper.getOrCreateKey(keyUri).encrypt(content, associatedData)
    }
    override fun decryptUnderKmsKey(keyUri: String, content: ByteArray, associatedData: ByteArray): ByteArray {
        return androidKeystoreClientWrapper.getOrCreateKey(keyUri).decrypt(content, associatedData)
    }
    override fun getOrCreateKmsKey(keyUri: String): Aead = androidKeystoreClientWrapper.getOrCreateKey(keyUri)
}
