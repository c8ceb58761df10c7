/*
 * Carries the parameters of an authorization request and turns them into a signed JWT. encodeJWT
 * serializes the scope request to JSON and the read-data-group public keyset to a JSON string. It
 * puts both beside the redirect URI, the code challenge and its method, and the registry-listing
 * flag as claims, then signs with the connection private keyset. AuthorizationRequestJWTDecoder
 * reads the same claim names back and shares the keyset claim name through the companion constant.
 */
package org.bralaren.android.common.interapp.beginauthorization

import com.google.crypto.tink.KeysetHandle
import com.nimbusds.jose.JWSHeader
import com.nimbusds.jwt.JWTClaimsSet
import com.nimbusds.jwt.SignedJWT
import org.bralaren.android.common.interapp.InterappException
import org.bralaren.android.common.interapp.scope.ScopeRequest
import org.bralaren.android.common.jwt.nimbus.TinkECDSAP256JWTSigner
import org.bralaren.android.common.jwt.nimbus.tinkECDSAP256JWTAlgorithm
import org.bralaren.android.common.util.CryptoHelpers

data class AuthorizationRequestJWT(
    val redirectUri: String,
    val scopeRequest: ScopeRequest,
    val codeChallenge: String,
    val codeChallengeMethod: String,
    val readDataGroupPublicKeysetHandle: KeysetHandle,
    val useClientRegistryListing: Boolean,
    val authorizationUsageDescription: String?,
) {
    fun encodeJWT(
        issuer: String,
        audience: String,
        connectionPrivateKeysetHandle: KeysetHandle,
    ): String {
        val header = JWSHeader(tinkECDSAP256JWTAlgorithm)
        val signer = TinkECDSAP256JWTSigner(connectionPrivateKeysetHandle)
        val requestedScopes = scopeRequest.toJson()
        // Only the public keyset goes into the token, as a JSON string claim.
        val serializedPublicKey = CryptoHelpers.serializePublicKeysetHandleToJsonString(readDataGroupPublicKeysetHandle)

        val claimsSetBuilder = JWTClaimsSet.Builder()
            .issuer(issuer)
            .audience(audience)
            .claim("redirect_uri", redirectUri)
            .claim("requested_scope", requestedScopes)
            .claim("code_challenge", codeChallenge)
            .claim("code_challenge_method", codeChallengeMethod)
            .claim(ReadDataGroupPublicKeysetHandleKey, serializedPublicKey)
            .claim("use_client_registry_listing", useClientRegistryListing)

        // When the registry listing is not used, a usage description is required, and its absence
        // aborts encoding before anything is signed. With the listing, the description is left out
        // even if it is set.
        if (!useClientRegistryListing) {
            claimsSetBuilder.claim(
                "authorization_usage_description",
                authorizationUsageDescription ?: throw InterappException.BadRequest("No authorizationUsageDescription")
            )
        }
        val claimsSet = claimsSetBuilder.build()
        val signedJWT = SignedJWT(header, claimsSet)
        signedJWT.sign(signer)
        return signedJWT.serialize()
    }

    companion object {
        const val ReadDataGroupPublicKeysetHandleKey = "read_data_group_public_keyset_handle"
    }
}
