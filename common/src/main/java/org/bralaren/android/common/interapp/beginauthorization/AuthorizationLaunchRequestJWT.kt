/*
 * Wraps a launch-request identifier in a signed JWT and recovers it. encodeJWT builds issuer,
 * audience, expiry and identifier claims and signs them with a Tink ECDSA P-256 private keyset.
 * decodeJWT, given the matching public keyset, checks the signature first, then issuer, audience
 * and expiry, and only then reads the identifier claim back. Both sides must agree on the issuer and
 * audience strings and on the claim name.
 */
package org.bralaren.android.common.interapp.beginauthorization

import com.google.crypto.tink.KeysetHandle
import com.nimbusds.jose.JWSHeader
import com.nimbusds.jwt.JWTClaimsSet
import com.nimbusds.jwt.SignedJWT
import java.util.Date
import org.bralaren.android.common.interapp.InterappException
import org.bralaren.android.common.jwt.nimbus.TinkECDSAP256JWTSigner
import org.bralaren.android.common.jwt.nimbus.TinkECDSAP256JWTVerifier
import org.bralaren.android.common.jwt.nimbus.tinkECDSAP256JWTAlgorithm

data class AuthorizationLaunchRequestJWT(
    val authorizationLaunchRequestIdentifier: String
) {

    fun encodeJWT(
        issuer: String,
        audience: String,
        expiration: Date,
        masterPrivateKeysetHandle: KeysetHandle,
    ): String {
        val header = JWSHeader(tinkECDSAP256JWTAlgorithm)
        val signer = TinkECDSAP256JWTSigner(masterPrivateKeysetHandle)
        val claimsSet = JWTClaimsSet.Builder()
            .issuer(issuer)
            .audience(audience)
            .expirationTime(expiration)
            .claim("auth_launch_request_identifier", authorizationLaunchRequestIdentifier)
            .build()
        val signedJWT = SignedJWT(header, claimsSet)
        // sign must run before serialize, since only a signed JWT can produce the three-part
        // compact form.
        signedJWT.sign(signer)
        return signedJWT.serialize()
    }

    companion object {
        fun decodeJWT(
            jwt: String,
            issuer: String,
            audience: String,
            masterPublicKeysetHandle: KeysetHandle
        ): AuthorizationLaunchRequestJWT {
            val verifier = TinkECDSAP256JWTVerifier(masterPublicKeysetHandle)
            val parsedJWT = SignedJWT.parse(jwt)

            if (!parsedJWT.verify(verifier)) {
                throw InterappException.InvalidJWTSignature()
            }
            if (parsedJWT.jwtClaimsSet.issuer != issuer) {
                throw InterappException.InvalidJWTClaim("Invalid issuer claim")
            }
            // The audience claim is a list, so a match on any one entry passes.
            if (!parsedJWT.jwtClaimsSet.audience.contains(audience)) {
                throw InterappException.InvalidJWTClaim("Invalid audience claim")
            }
            if (parsedJWT.jwtClaimsSet.expirationTime?.after(Date()) != true) {
                throw InterappException.InvalidJWTClaim("Invalid expiration claim")
            }
            // A missing identifier claim is reported as BadRequest, unlike the InvalidJWTClaim
            // thrown for a wrong issuer, audience or expiry.
            val launchRequestIdentifier =
                parsedJWT.jwtClaimsSet.getStringClaim("auth_launch_request_identifier")
                    ?: throw InterappException.BadRequest("No claim for auth_launch_request_identifier")
            return AuthorizationLaunchRequestJWT(launchRequestIdentifier)
        }
    }
}
