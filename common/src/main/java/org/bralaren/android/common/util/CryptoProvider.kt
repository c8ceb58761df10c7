/*
 * Declares the cryptographic operations the rest of the code depends on. It covers keyset handles
 * moved to and from bytes or JSON, either wrapped by an Android keystore key named by a URI or as
 * public keys only. It also covers creating signing and hybrid-encryption private keysets, random
 * bytes, and authenticated encryption under a keystore key.
 */
package org.bralaren.android.common.util

import com.google.crypto.tink.Aead
import com.google.crypto.tink.KeysetHandle

interface CryptoProvider {
    fun deserializeKeysetHandleWithAndroidKmsKey(keyUri: String, keysetHandleBytes: ByteArray): KeysetHandle
    fun serializeKeysetHandleWithAndroidKmsKey(keyUri: String, keysetHandle: KeysetHandle): ByteArray
    fun deserializePublicKeysetHandleFromBinary(keysetHandleBytes: ByteArray): KeysetHandle
    fun serializePublicKeysetHandleToBinary(keysetHandle: KeysetHandle): ByteArray
    fun deserializePublicKeysetHandleFromJSON(keysetHandleJSON: String): KeysetHandle
    fun serializePublicKeysetHandleToJSON(keysetHandle: KeysetHandle): String
    fun createSigningPrivateKeysetHandle(): KeysetHandle
    fun createHybridEncryptionPrivateKeysetHandle(): KeysetHandle
    fun createRandomData(length: Int): ByteArray
    fun encryptUnderKmsKey(keyUri: String, content: ByteArray, associatedData: ByteArray): ByteArray
    fun decryptUnderKmsKey(keyUri: String, content: ByteArray, associatedData: ByteArray): ByteArray
    fun getOrCreateKmsKey(keyUri: String): Aead
}
