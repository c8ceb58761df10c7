/*
 * Claim checks shared by the interapp JWTs, run after their signature is verified.
 */
package org.bralaren.android.common.jwt.nimbus

import com.nimbusds.jwt.SignedJWT
import java.util.Date
import org.bralaren.android.common.interapp.InterappException

/**
 * Throws InvalidJWTClaim unless the issuer is [issuer] and the audience includes [audience]. With
 * [requireTimeValidation], the JWT must also carry an expiration time that is still ahead of the
 * system clock.
 */
fun SignedJWT.verifyClaims(issuer: String, audience: String, requireTimeValidation: Boolean) {
    val claims = jwtClaimsSet
    if (claims.issuer != issuer) {
        throw InterappException.InvalidJWTClaim("Unexpected issuer ${claims.issuer}")
    }
    if (audience !in claims.audience) {
        throw InterappException.InvalidJWTClaim("Unexpected audience ${claims.audience}")
    }
    if (requireTimeValidation) {
        val expiration = claims.expirationTime
            ?: throw InterappException.InvalidJWTClaim("No expiration time")
        if (!expiration.after(Date())) {
            throw InterappException.InvalidJWTClaim("Expired at $expiration")
        }
    }
}
