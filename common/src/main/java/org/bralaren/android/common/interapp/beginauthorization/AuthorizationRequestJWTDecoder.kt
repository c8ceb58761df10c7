/*
 * Turns a request token from encodeJWT back into an AuthorizationRequestJWT. It verifies the
 * signature with the connection public keyset and checks issuer and audience through verifyClaims
 * with time validation off. It then reads each claim by the names the encoder wrote, failing with
 * a BadRequest on the first one that is missing or malformed.
 */
package org.bralaren.android.common.interapp.beginauthorization

import com.google.crypto.tink.KeysetHandle
import com.nimbusds.jwt.SignedJWT
import org.bralaren.android.common.interapp.InterappException
import org.bralaren.android.common.interapp.scope.ScopeRequest
import org.bralaren.android.common.jwt.nimbus.TinkECDSAP256JWTVerifier
import org.bralaren.android.common.jwt.nimbus.verifyClaims
import org.bralaren.android.common.util.CryptoHelpers

class AuthorizationRequestJWTDecoder() {
    fun decodeJWT(
        jwt: String,
        issuer: String,
        audience: String,
        connectionPublicKeysetHandle: KeysetHandle
    ): AuthorizationRequestJWT {
        val verifier = TinkECDSAP256JWTVerifier(connectionPublicKeysetHandle)
        val parsedJWT = SignedJWT.parse(jwt)
        if (!parsedJWT.verify(verifier)) {
            throw InterappException.InvalidJWTSignature()
        }

        // Time validation is off, and encodeJWT sets no expiration claim for this token.
        parsedJWT.verifyClaims(issuer, audience, requireTimeValidation = false)

        val redirectUri = parsedJWT.jwtClaimsSet.getStringClaim("redirect_uri") ?: throw InterappException.BadRequest("No redirect_uri")
        val requestedScopeJson = parsedJWT.jwtClaimsSet.getStringClaim("requested_scope") ?: throw InterappException.BadRequest("No requested_scope")
        // A requested_scope string that is present but gives null from fromJson is reported
        // separately from a missing claim.
        val requestedScopes = ScopeRequest.fromJson(requestedScopeJson) ?: throw InterappException.BadRequest("Poorly formatted requested_scope")
        val codeChallenge = parsedJWT.jwtClaimsSet.getStringClaim("code_challenge") ?: throw InterappException.BadRequest("No code_challenge")
        val codeChallengeMethod = parsedJWT.jwtClaimsSet.getStringClaim("code_challenge_method") ?: throw InterappException.BadRequest("No code_challenge_method")
        val serializedKey = parsedJWT.jwtClaimsSet.getStringClaim(AuthorizationRequestJWT.ReadDataGroupPublicKeysetHandleKey) ?: throw InterappException.BadRequest("No public key claim")
        val readPublicKeyset = CryptoHelpers.deserializePublicKeysetHandleFromJsonString(serializedKey)
        // getBooleanClaim reads a JSON boolean, matching the Boolean the encoder put in.
        val useClientRegistryListing =
            parsedJWT.jwtClaimsSet.getBooleanClaim("use_client_registry_listing") ?: throw InterappException.BadRequest("No use_client_registry_listing value")
        // Mirrors encodeJWT: with the registry listing, the description is ignored and set to
        // null; otherwise it must be present.
        val authorizationUsageDescription = if (useClientRegistryListing) {
            null
        } else {
            parsedJWT.jwtClaimsSet.getStringClaim("authorization_usage_description") ?: throw InterappException.BadRequest("No authorization_usage_description")
        }
        // The arguments are positional and must follow the constructor's order.
        return AuthorizationRequestJWT(
            redirectUri,
            requestedScopes,
            codeChallenge,
            codeChallengeMethod,
            readPublicKeyset,
            useClientRegistryListing,
            authorizationUsageDescription
        )
    }
}
