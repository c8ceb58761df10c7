/*
 * Converts a connection token and two public keysets to and from a signed JWT. encodeJWT turns
 * both keysets into JSON strings and puts them in custom claims next to the token, the issuer and
 * the audience. It then signs the whole with the master private keyset. decodeJWT reverses this:
 * it checks the signature against the master public keyset, checks the claims, and only then reads
 * the three values back and rebuilds the object. The claim-name constants are used in both
 * directions, so both methods must agree on them for a round trip to work.
 */
package org.bralaren.android.common.interapp.completeauthorization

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

class CompleteAuthorizationResponseJWT(
    val connectionToken: String,
    val commonHealthConnectionPublicSigningKeysetHandle: KeysetHandle,
    val commonHealthConnectionPublicEncryptionKeysetHandle: KeysetHandle
) {

    companion object {

        /**
         * These are the claim names in the JWT body, and decodeJWT looks up exactly the names that
         * encodeJWT writes.
         */
        private const val ConnectionTokenKey = "connection_token"
        private const val CommonHealthConnectionPublicSigningKeysetHandleKey = "common_health_connection_public_signing_keyset_handle"
        private const val CommonHealthConnectionPublicEncryptionKeysetHandleKey= "common_health_connection_public_encryption_keyset_handle"

        fun decodeJWT(
            jwt: String,
            issuer: String,
            audience: String,
            masterPublicKeysetHandle: KeysetHandle
        ) : CompleteAuthorizationResponseJWT {

            // parse JWT
            val verifier = TinkECDSAP256JWTVerifier(masterPublicKeysetHandle)
            val signedJWT = SignedJWT.parse(jwt)
            // The signature is checked before any claim is read, so a token that fails
            // verification raises InvalidJWTSignature and never yields keysets.
            if (!signedJWT.verify(verifier)) {
                throw InterappException.InvalidJWTSignature()
            }

            // The return value is not inspected, so a rejected issuer or audience has to surface
            // as an exception, which decodeJWT lets propagate unchanged.
            signedJWT.verifyClaims(issuer, audience, false)

            // Each value is read as a string claim, and a missing claim becomes a BadRequest that
            // names the absent key.
            val connectionToken = signedJWT.jwtClaimsSet.getStringClaim(ConnectionTokenKey)
                ?: throw InterappException.BadRequest("No connection_token")

            val serializedCommonHealthConnectionPublicSigningKeysetHandle = signedJWT.jwtClaimsSet.getStringClaim(
                CommonHealthConnectionPublicSigningKeysetHandleKey
            ) ?: throw InterappException.BadRequest("No common_health_connection_public_signing_keyset_handle")
            // The keyset arrives as a JSON string claim and is turned back into a KeysetHandle,
            // the inverse of the serialization in encodeJWT.
            val commonHealthConnectionPublicSigningKeysetHandle = CryptoHelpers.deserializePublicKeysetHandleFromJsonString(
                serializedCommonHealthConnectionPublicSigningKeysetHandle
            )

            val serializedCommonHealthConnectionPublicEncryptionKeysetHandle = signedJWT.jwtClaimsSet.getStringClaim(
                CommonHealthConnectionPublicEncryptionKeysetHandleKey
            ) ?: throw InterappException.BadRequest("No common_health_connection_public_encryption_keyset_handle")
            val commonHealthConnectionPublicEncryptionKeysetHandle = CryptoHelpers.deserializePublicKeysetHandleFromJsonString(
                serializedCommonHealthConnectionPublicEncryptionKeysetHandle
            )


            return CompleteAuthorizationResponseJWT(
                connectionToken = connectionToken,
                commonHealthConnectionPublicSigningKeysetHandle = commonHealthConnectionPublicSigningKeysetHandle,
                commonHealthConnectionPublicEncryptionKeysetHandle = commonHealthConnectionPublicEncryptionKeysetHandle
            )

        } // end decodeJWT

    } // end companion object

    fun encodeJWT(
        issuer: String,
        audience: String,
        masterPrivateKeysetHandle: KeysetHandle
    ) : String {

        // The header names the same Tink ECDSA P-256 algorithm that decodeJWT's verifier is built
        // for, so a token from here is meant to be checked with the public half of
        // masterPrivateKeysetHandle.
        val header =  JWSHeader(tinkECDSAP256JWTAlgorithm)
        val signer = TinkECDSAP256JWTSigner(masterPrivateKeysetHandle)

        val serializedCommonHealthConnectionPublicSigningKeysetHandle =
            CryptoHelpers.serializePublicKeysetHandleToJsonString(
                this.commonHealthConnectionPublicSigningKeysetHandle
            )

        val serializedCommonHealthConnectionPublicEncryptionKeysetHandle =
            CryptoHelpers.serializePublicKeysetHandleToJsonString(
                this.commonHealthConnectionPublicEncryptionKeysetHandle
            )


        // The keysets go in as JSON strings because decodeJWT reads them back with getStringClaim.
        val claimsSet = JWTClaimsSet.Builder()
            .issuer(issuer)
            .audience(audience)
            .claim(ConnectionTokenKey, this.connectionToken)
            .claim(CommonHealthConnectionPublicSigningKeysetHandleKey, serializedCommonHealthConnectionPublicSigningKeysetHandle)
            .claim(CommonHealthConnectionPublicEncryptionKeysetHandleKey, serializedCommonHealthConnectionPublicEncryptionKeysetHandle)
            .build()

        val jwt = SignedJWT(header, claimsSet)
        // Signing must come before serialize, because Nimbus refuses to serialize an unsigned JWS
        // object.
        jwt.sign(signer)

        return jwt.serialize()
    }

} // end CompleteAuthorizationResponseJWT
