/*
 * Wraps one auth_response_code_identifier in a signed JWT and reads it back. encodeJWT puts the
 * issuer, audience, expiration and identifier into a claims set, signs it with a Tink ECDSA P-256
 * signer built from a private keyset, and returns the compact serialization. decodeJWT parses the
 * string and checks the signature against the matching public keyset. It then checks the claims
 * and only after that reads the identifier. Both sides must use the same issuer, audience and
 * claim key for a round trip to succeed.
 */
package org.bralaren.android.common.interapp.completeauthorization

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

class AuthorizationResponseCodeJWT(
    val authorizationResponseCodeIdentifier: String
) {

    fun encodeJWT(
        issuer: String,
        audience: String,
        expiration: Date,
        masterPrivateKeysetHandle: KeysetHandle
    ): String {
        // The header and the signer are both built for the same Tink P-256 algorithm, so the
        // declared alg matches how the signature is produced.
        val header = JWSHeader(tinkECDSAP256JWTAlgorithm)
        val signer = TinkECDSAP256JWTSigner(masterPrivateKeysetHandle)
        val claimsSet = JWTClaimsSet.Builder()
            .issuer(issuer)
            .audience(audience)
            .expirationTime(expiration)
            .claim(authResponseCodeIdentifierKey, this.authorizationResponseCodeIdentifier)
            .build()
        val signedJWT = SignedJWT(header, claimsSet)
        signedJWT.sign(signer)
        return signedJWT.serialize()
    }

    companion object {
        private const val authResponseCodeIdentifierKey = "auth_response_code_identifier"

        fun decodeJWT(
            jwt: String,
            issuer: String,
            audience: String,
            masterPublicKeysetHandle: KeysetHandle
        ): AuthorizationResponseCodeJWT {
            val verifier = TinkECDSAP256JWTVerifier(masterPublicKeysetHandle)
            val jwsObject = SignedJWT.parse(jwt)
            // The signature is checked before any claim is read, and a false result throws
            // InvalidJWTSignature instead of returning an object.
            if (!jwsObject.verify(verifier)) throw InterappException.InvalidJWTSignature()
            // The third argument is true here, while CompleteAuthorizationRequestJWT passes false;
            // of the two, this is the token whose encoder sets an expiration time.
            jwsObject.verifyClaims(issuer, audience, true)
            // A missing identifier claim ends in BadRequest, so a returned object never holds a
            // null identifier.
            return AuthorizationResponseCodeJWT(
                authorizationResponseCodeIdentifier = jwsObject.jwtClaimsSet.getStringClaim(
                    authResponseCodeIdentifierKey) ?: throw InterappException.BadRequest("Bad auth_response_code_identifier")
            )

        }
    }

}
