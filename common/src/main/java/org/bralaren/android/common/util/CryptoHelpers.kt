/*
 * Wraps Tink and JCE primitives: keyset serialization in binary or JSON, either public-only,
 * cleartext, or sealed with an Aead; generation of hybrid-encryption and ECDSA signing keysets;
 * random bytes; PBKDF2 key derivation; AES-GCM with caller-supplied IVs; SHA-256; and unpadded
 * URL-safe Base64. The object holds only constants and builds a fresh MessageDigest,
 * SecretKeyFactory or Cipher on each call, so calls need no ordering. A typical flow derives a key
 * with createKeyFromPasscode, draws an IV from createRandomAES128GCMIV and passes both to
 * encryptAES128GCM; decryption needs that same key and IV.
 */
package org.bralaren.android.common.util

import android.util.Base64
import com.google.crypto.tink.Aead
import com.google.crypto.tink.BinaryKeysetReader
import com.google.crypto.tink.BinaryKeysetWriter
import com.google.crypto.tink.CleartextKeysetHandle
import com.google.crypto.tink.JsonKeysetReader
import com.google.crypto.tink.JsonKeysetWriter
import com.google.crypto.tink.KeyTemplates
import com.google.crypto.tink.KeysetHandle
import com.google.crypto.tink.subtle.Random
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

object CryptoHelpers {

    /**
     * This gives a 96-bit nonce. Decryption needs the same IV used for encryption, and an IV must
     * not repeat under one key.
     */
    private const val AES128GCMIVByteLength = 12
    /**
     * Authentication tag size in bits, so the ciphertext is 16 bytes longer than the plaintext.
     */
    const val AES128GCMTagBitLength = 128
    const val AES128GCMKeyAlgorithm = "AES"
    const val AES128GCMCipherString = "AES/GCM/NoPadding"

    private const val keyDerivationAlgorithm = "PBKDF2WithHmacSHA1"
    private const val hashAlgorithm = "SHA-256"

    fun serializePublicKeysetHandleToBinary(keysetHandle: KeysetHandle): ByteArray {
        val baos = ByteArrayOutputStream();
        // writeNoSecret emits only non-secret key material, and Tink refuses a keyset that holds
        // private key material here.
        keysetHandle.writeNoSecret(BinaryKeysetWriter.withOutputStream(baos));
        return baos.toByteArray();
    }

    fun serializePublicKeysetHandleToJsonBytes(keysetHandle: KeysetHandle): ByteArray {
        val baos = ByteArrayOutputStream();
        keysetHandle.writeNoSecret(JsonKeysetWriter.withOutputStream(baos));
        return baos.toByteArray();
    }

    fun serializePublicKeysetHandleToJsonString(keysetHandle: KeysetHandle): String {
        return serializePublicKeysetHandleToJsonBytes(keysetHandle).toString(Charsets.UTF_8)
    }

    fun deserializePublicKeysetHandleFromBinary(keysetHandleBytes: ByteArray): KeysetHandle {
        // readNoSecret parses the bytes back and likewise refuses any secret key material.
        return KeysetHandle.readNoSecret(BinaryKeysetReader.withBytes(keysetHandleBytes))
    }

    fun deserializePublicKeysetHandleFromJsonBytes(keysetHandleBytes: ByteArray): KeysetHandle {
        return KeysetHandle.readNoSecret(JsonKeysetReader.withBytes(keysetHandleBytes))
    }

    fun deserializePublicKeysetHandleFromJsonString(keysetHandleJsonString: String): KeysetHandle {
        val bytes = keysetHandleJsonString.toByteArray(Charsets.UTF_8)
        return deserializePublicKeysetHandleFromJsonBytes(bytes)
    }

    fun serializeSecretKeysetHandle(keysetHandle: KeysetHandle): ByteArray {
        val baos = ByteArrayOutputStream()
        // CleartextKeysetHandle writes the secret key material unencrypted into the bytes;
        // deserializeSecretKeysetHandle reads them back.
        CleartextKeysetHandle.write(keysetHandle, BinaryKeysetWriter.withOutputStream(baos))
        return baos.toByteArray()
    }

    fun deserializeKeysetHandleWithAndroidKmsKey(kmsKey: Aead, keysetHandleBytes: ByteArray): KeysetHandle {
        // The bytes must have been encrypted with this same kmsKey, as
        // serializeKeysetHandleWithAndroidKmsKey produces them; with a different Aead the read
        // fails.
        return KeysetHandle.read(BinaryKeysetReader.withBytes(keysetHandleBytes), kmsKey)
    }

    fun serializeKeysetHandleWithAndroidKmsKey(kmsKey: Aead, keysetHandle: KeysetHandle): ByteArray {
        val outputStream = ByteArrayOutputStream()
        // The keyset is encrypted with kmsKey before it is written, so the output bytes hold no
        // cleartext key material.
        keysetHandle.write(BinaryKeysetWriter.withOutputStream(outputStream), kmsKey)
        return outputStream.toByteArray()
    }

    fun deserializeSecretKeysetHandle(keysetHandleBytes: ByteArray): KeysetHandle {
        return CleartextKeysetHandle.read(BinaryKeysetReader.withBytes(keysetHandleBytes))
    }

    fun createHybridEncryptionPrivateKeysetHandle(): KeysetHandle {
        // Private keyset for ECIES on P-256 with HKDF-SHA256 and AES-128-GCM.
        return KeysetHandle.generateNew(
                KeyTemplates.get("ECIES_P256_HKDF_HMAC_SHA256_AES128_GCM"));
    }

    fun createSigningPrivateKeysetHandle(): KeysetHandle {
        // Private keyset for ECDSA signatures on P-256.
        return KeysetHandle.generateNew(
                KeyTemplates.get("ECDSA_P256"));
    }

    fun createRandomData(length: Int): ByteArray {
        // length is a byte count, and Tink's Random draws the bytes from a secure random source.
        return Random.randBytes(length)
    }

    // generates random bytes for use with AES128GCM IV
    fun createRandomAES128GCMIV(): ByteArray {
        return Random.randBytes(AES128GCMIVByteLength)
    }

    // generates a key from a passcode using PBKDF2 with an HMAC-SHA1 hash algorithm
    fun createKeyFromPasscode(passcode: CharArray, salt: ByteArray, iterations: Int, keyLength: Int): SecretKey {
        // keyLength is in bits and iterations sets the work factor, e.g. keyLength 128 yields a
        // 16-byte key. The same passcode, salt, iterations and length always give the same key.
        val spec = PBEKeySpec(passcode, salt, iterations, keyLength)
        val skf = SecretKeyFactory.getInstance(keyDerivationAlgorithm)
        return skf.generateSecret(spec)
    }

    // encrypts using AES128-GCM cipher
    fun encryptAES128GCM(plainText: ByteArray, secretKey: SecretKey, iv: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(AES128GCMCipherString)
        // The derived key carries the PBKDF2 algorithm name, so its raw bytes are rewrapped as an
        // AES key. The AES size follows the byte length, with 16 bytes giving AES-128.
        val keySpec = SecretKeySpec(secretKey.encoded, AES128GCMKeyAlgorithm)
        val gcmParameterSpec = GCMParameterSpec(AES128GCMTagBitLength, iv)
        
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, gcmParameterSpec)

        // doFinal returns the ciphertext with the 16-byte tag appended, so 20 plaintext bytes
        // become 36.
        return cipher.doFinal(plainText)
    }

    // decrypts using AES128-GCM cipher
    fun decryptAES128GCM(cipherText: ByteArray, secretKey: SecretKey, iv: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(AES128GCMCipherString)
        val keySpec = SecretKeySpec(secretKey.encoded, AES128GCMKeyAlgorithm)
        val gcmParameterSpec = GCMParameterSpec(AES128GCMTagBitLength, iv)

        cipher.init(Cipher.DECRYPT_MODE, keySpec, gcmParameterSpec)

        // doFinal checks the tag before returning anything and throws AEADBadTagException if the
        // key, IV or ciphertext do not match.
        return cipher.doFinal(cipherText)
    }

    fun sha256Digest(data: ByteArray): ByteArray {
        val md = MessageDigest.getInstance(hashAlgorithm)

        // Returns the 32-byte digest.
        return md.digest(data)
    }

    fun base64Encode(bytes: ByteArray): String {
        // Uses the URL-safe alphabet with no padding or line breaks, so 32 bytes give 43
        // characters.
        return Base64.encode(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP).toString(Charsets.UTF_8)
    }

    fun base64Decode(s: String): String {
        // Decodes the same form and reads the bytes as UTF-8 text, so it suits only data that was
        // text before encoding.
        return Base64.decode(s, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP).toString(Charsets.UTF_8)
    }
}
