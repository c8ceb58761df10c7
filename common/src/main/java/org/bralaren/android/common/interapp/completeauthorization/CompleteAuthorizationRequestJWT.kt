/*
 * Packs a response code and its code verifier into a signed JWT and recovers them. encodeJWT signs
 * the issuer, audience and both claims with a Tink ECDSA P-256 signer built from a connection
 * private keyset. decodeJWT checks the signature with the matching connection public keyset, then
 * checks the claims, then extracts both values. Unlike AuthorizationResponseCodeJWT, it sets no
 * expiration time and passes false as the third argument when verifying claims.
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

class CompleteAuthorizationRequestJWT(
    val responseCode: String,
    val codeVerifier: String
) {

    fun encodeJWT(
        issuer: String,
        audience: String,
        connectionPrivateKeysetHandle: KeysetHandle
    ): String {
        val header = JWSHeader(tinkECDSAP256JWTAlgorithm)
        val signer = TinkECDSAP256JWTSigner(connectionPrivateKeysetHandle)
        // No expirationTime is set, so the token carries only iss, aud and the two custom claims.
        val claimsSet = JWTClaimsSet.Builder()
            .issuer(issuer)
            .audience(audience)
            .claim(ResponseCodeKey, responseCode)
            .claim(CodeVerifierKey, codeVerifier)
            .build()
        val signedJWT = SignedJWT(header, claimsSet)
        signedJWT.sign(signer)
        return signedJWT.serialize()
    }

    companion object {
        private const val ResponseCodeKey = "response_code"
        private const val CodeVerifierKey = "code_verifier"

        fun decodeJWT(
            jwt: String,
            issuer: String,
            audience: String,
            connectionPublicKeysetHandle: KeysetHandle
        ): CompleteAuthorizationRequestJWT {
            val verifier = TinkECDSAP256JWTVerifier(connectionPublicKeysetHandle)
            val jwsObject = SignedJWT.parse(jwt)
            // A bad signature throws before the issuer, audience or custom claims are examined.
            if (!jwsObject.verify(verifier)) throw InterappException.InvalidJWTSignature()
            jwsObject.verifyClaims(issuer, audience, false)
            // Both claims are required, and a missing response_code is reported before
            // code_verifier is read.
            return CompleteAuthorizationRequestJWT(
                responseCode = jwsObject.jwtClaimsSet.getStringClaim(ResponseCodeKey)
                    ?: throw InterappException.BadRequest("No response_code"),
                codeVerifier = jwsObject.jwtClaimsSet.getStringClaim(CodeVerifierKey)
                    ?: throw InterappException.BadRequest("No code_verifier")
            )
        }
    }
}
