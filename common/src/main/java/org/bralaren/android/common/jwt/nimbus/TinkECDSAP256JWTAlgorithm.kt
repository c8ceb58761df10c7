/*
 * The JWS algorithm of the JWTs signed with Tink's ECDSA P-256 keysets, and how Tink's signature
 * bytes map to a JWS signature. ES256 wants the 64-byte R||S form; Tink's keysets give DER (the
 * ECDSA_P256 template) or IEEE P1363 (which is R||S), and put the key's output prefix (version
 * byte and key id) before the signature unless the key is RAW.
 */
package org.bralaren.android.common.jwt.nimbus

import com.google.crypto.tink.KeysetHandle
import com.google.crypto.tink.signature.EcdsaParameters
import com.google.crypto.tink.signature.EcdsaPrivateKey
import com.google.crypto.tink.signature.EcdsaPublicKey
import com.nimbusds.jose.JWSAlgorithm
import java.security.GeneralSecurityException

val tinkECDSAP256JWTAlgorithm: JWSAlgorithm = JWSAlgorithm.ES256

/**
 * Signature format of a keyset's primary ECDSA key, private or public.
 */
internal class TinkECDSASignatureFormat(keysetHandle: KeysetHandle) {
    private val publicKey = when (val key = keysetHandle.primary.key) {
        is EcdsaPrivateKey -> key.publicKey
        is EcdsaPublicKey -> key
        else -> throw GeneralSecurityException("Primary key is not an ECDSA key")
    }

    /** The bytes Tink puts before each signature of this key. */
    val outputPrefix: ByteArray = publicKey.outputPrefix.toByteArray()

    val isDER: Boolean =
        publicKey.parameters.signatureEncoding == EcdsaParameters.SignatureEncoding.DER

    companion object {
        /** Length of an ES256 signature: R and S, 32 bytes each. */
        const val ES256_SIGNATURE_LENGTH = 64
    }
}
