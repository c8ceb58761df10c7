/*
 * Turns an identity token, given either as a signed JWT or as two JSON strings, into an
 * IdentityToken holding the decoded attestation result and a Tink public keyset handle. fromJWT
 * only extracts the two string claims from the JWT claims set and passes them to fromJsonStrings,
 * which does all the decoding.
 */
package org.bralaren.android.common.interapp.identitytoken.data.models

import com.google.crypto.tink.CleartextKeysetHandle
import com.google.crypto.tink.JsonKeysetReader
import com.google.crypto.tink.KeysetHandle
import com.nimbusds.jwt.SignedJWT
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

data class IdentityToken(
    val attestationResult: AttestationResult,
    val publicKeysetHandle: KeysetHandle,
) {
    companion object {
        fun fromJWT(identityTokenJWT: String): IdentityToken {
            val signedJWTClaimsSet = SignedJWT.parse(identityTokenJWT).jwtClaimsSet
            val appMetadataJsonString =
                signedJWTClaimsSet.getStringClaim("attestation_result") ?: throw Exception()
            val publicKeysetHandleJsonString =
                signedJWTClaimsSet.getStringClaim("public_key_json") ?: throw Exception()
            return fromJsonStrings(appMetadataJsonString, publicKeysetHandleJsonString)
        }

        fun fromJsonStrings(
            attestationResultJsonString: String,
            publicKeysetHandleJsonString: String
        ): IdentityToken {
            // ignoreUnknownKeys lets the JSON carry fields that AttestationResult lacks without
            // failing decoding.
            val attestationResult = Json{
                this.ignoreUnknownKeys = true
            }
                .decodeFromString<AttestationResult>(attestationResultJsonString)
            // The keyset JSON is read as cleartext key material.
            val publicKeysetHandle =
                CleartextKeysetHandle.read(JsonKeysetReader.withString(publicKeysetHandleJsonString))
                    ?: throw Exception()
            return IdentityToken(attestationResult, publicKeysetHandle)
        }
    }
}
