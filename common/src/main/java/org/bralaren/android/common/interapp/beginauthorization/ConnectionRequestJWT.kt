/*
 * The client's request for a new connection: the nonce CommonHealth issued and the public halves
 * of the connection's signing and encryption keysets (as JSON string claims), signed with the
 * client's master private keyset. decodeJWT checks the signature with the master public keyset,
 * then issuer and audience, and only then reads the three values back.
 */
package org.bralaren.android.common.interapp.beginauthorization

import com.google.crypto.tink.KeysetHandle
import com.nimbusds.jose.JWSHeader
import com.nimbusds.jwt.JWTClaimsSet
import com.nimbusds.jwt.SignedJWT
import org.bralaren.android.common.interapp.InterappException
import org.bralaren.android.common.jwt.nimbus.TinkECDSAP256JWTSigner
import org.bralaren.android.common.jwt.nimbus.TinkECDSAP256JWTVerifier
import org.bralaren.android.common.jwt.nimbus.tinkECDSAP256JWTAlgorithm
import org.bralaren.android.common.jwt.nimbus.verifyClaims
import org.bralaren.android.common.util.CryptoHelpers

/**
 * The encoding side holds the master private keyset, and the decoding side the matching public
 * keyset.
 */
class ConnectionRequestJWT(
    val nonce: String,
    val connectionPublicSigningKeysetHandle: KeysetHandle,
    val connectionPublicEncryptionKeysetHandle: KeysetHandle
) {

    /**
     * No expiration claim is set here, and decodeJWT passes false to verifyClaims, where
     * CheckAuthorizationStatusRequestJWT sets an expiration and passes true. The issuer and
     * audience must be the ones the decoder checks against.
     */
    fun encodeJWT(
        issuer: String,
        audience: String,
        masterPrivateKeysetHandle: KeysetHandle
    ): String {
        // The header names the same Tink ECDSA P-256 algorithm that TinkECDSAP256JWTVerifier
        // checks on decode.
        val header = JWSHeader(tinkECDSAP256JWTAlgorithm)
        val signer = TinkECDSAP256JWTSigner(masterPrivateKeysetHandle)
        // The keysets go in as JSON strings, so decodeJWT can read them back with getStringClaim
        // before deserializing them.
        val claimsSet = JWTClaimsSet.Builder()
            .issuer(issuer)
            .audience(audience)
            .claim(NONCE_KEY, nonce)
            .claim(
                SIGNING_KEYSET_KEY,
                CryptoHelpers.serializePublicKeysetHandleToJsonString(connectionPublicSigningKeysetHandle)
            )
            .claim(
                ENCRYPTION_KEYSET_KEY,
                CryptoHelpers.serializePublicKeysetHandleToJsonString(connectionPublicEncryptionKeysetHandle)
            )
            .build()
        // The token must be signed before it is serialized. Nimbus refuses to serialize an
        // unsigned JWSObject.
        val signedJWT = SignedJWT(header, claimsSet)
        signedJWT.sign(signer)
        return signedJWT.serialize()
    }

    companion object {
        /**
         * These claim names are shared by encodeJWT and decodeJWT and must match the ones the
         * other app uses.
         */
        private const val NONCE_KEY = "nonce"
        private const val SIGNING_KEYSET_KEY = "connection_public_signing_keyset_handle"
        private const val ENCRYPTION_KEYSET_KEY = "connection_public_encryption_keyset_handle"

        fun decodeJWT(
            jwt: String,
            issuer: String,
            audience: String,
            masterPublicKeysetHandle: KeysetHandle
        ): ConnectionRequestJWT {
            // A malformed token fails here with Nimbus's ParseException rather than with an
            // InterappException.
            val signedJWT = SignedJWT.parse(jwt)
            // The signature is checked before any claim is read, so unverified keysets never reach
            // deserialization.
            if (!signedJWT.verify(TinkECDSAP256JWTVerifier(masterPublicKeysetHandle))) {
                throw InterappException.InvalidJWTSignature()
            }
            signedJWT.verifyClaims(issuer, audience, false)
            val claims = signedJWT.jwtClaimsSet
            // A missing claim throws BadRequest naming it. A present but malformed keyset string
            // fails inside CryptoHelpers instead.
            return ConnectionRequestJWT(
                nonce = claims.getStringClaim(NONCE_KEY)
                    ?: throw InterappException.BadRequest("No nonce"),
                connectionPublicSigningKeysetHandle = CryptoHelpers.deserializePublicKeysetHandleFromJsonString(
                    claims.getStringClaim(SIGNING_KEYSET_KEY)
                        ?: throw InterappException.BadRequest("No connection_public_signing_keyset_handle")
                ),
                connectionPublicEncryptionKeysetHandle = CryptoHelpers.deserializePublicKeysetHandleFromJsonString(
                    claims.getStringClaim(ENCRYPTION_KEYSET_KEY)
                        ?: throw InterappException.BadRequest("No connection_public_encryption_keyset_handle")
                )
            )
        }
    }
}
