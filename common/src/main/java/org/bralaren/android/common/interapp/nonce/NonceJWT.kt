/*
 * Wraps a nonce in a signed, expiring JWT and reads it back. encodeJWT signs the issuer, audience,
 * expiration and nonce with a Tink ECDSA P-256 private keyset. decodeJWT checks the signature with
 * the matching public keyset, then the issuer, audience and expiration, and only then reads the
 * nonce.
 */
package org.bralaren.android.common.interapp.nonce

import com.google.crypto.tink.KeysetHandle
import com.nimbusds.jose.JWSHeader
import com.nimbusds.jwt.JWTClaimsSet
import com.nimbusds.jwt.SignedJWT
import java.util.Date
import org.bralaren.android.common.interapp.InterappException
import org.bralaren.android.common.jwt.nimbus.TinkECDSAP256JWTSigner
import org.bralaren.android.common.jwt.nimbus.TinkECDSAP256JWTVerifier
import org.bralaren.android.common.jwt.nimbus.tinkECDSAP256JWTAlgorithm
import org.bralaren.android.common.jwt.nimbus.verifyClaims

data class NonceJWT(val nonce: String) {

    fun encodeJWT(
        issuer: String,
        audience: String,
        expiration: Date,
        signingPrivateKeysetHandle: KeysetHandle
    ): String {
        val header = JWSHeader(tinkECDSAP256JWTAlgorithm)
        val signer = TinkECDSAP256JWTSigner(signingPrivateKeysetHandle)
        val claimsSet = JWTClaimsSet.Builder()
            .issuer(issuer)
            .audience(audience)
            .expirationTime(expiration)
            .claim(NONCE_KEY, nonce)
            .build()
        val signedJWT = SignedJWT(header, claimsSet)
        signedJWT.sign(signer)
        return signedJWT.serialize()
    }

    companion object {
        private const val NONCE_KEY = "nonce"

        fun decodeJWT(
            jwt: String,
            issuer: String,
            audience: String,
            signingPublicKeysetHandle: KeysetHandle
        ): NonceJWT {
            val verifier = TinkECDSAP256JWTVerifier(signingPublicKeysetHandle)
            val signedJWT = SignedJWT.parse(jwt)
            if (!signedJWT.verify(verifier)) throw InterappException.InvalidJWTSignature()
            // The encoder always sets an expiration, so the time is checked too.
            signedJWT.verifyClaims(issuer, audience, true)
            return NonceJWT(
                signedJWT.jwtClaimsSet.getStringClaim(NONCE_KEY)
                    ?: throw InterappException.BadRequest("No nonce")
            )
        }
    }
}
