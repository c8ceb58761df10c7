/*
 * Builds and checks the signed JWT for a single-authorization request, which holds the requested
 * card types, a nonce and a public encryption keyset. encodeJWT puts the card types in a claim as
 * a comma-joined list of ids. It serializes the keyset to a JSON string and signs with a Tink
 * ECDSA P-256 signer. decodeJwt reverses this. It first verifies the signature with the matching
 * public key and checks issuer and audience, then rebuilds the fields. Both methods must use the
 * same three claim names.
 */
package org.bralaren.android.common.interapp.singleauthorization

import com.google.crypto.tink.KeysetHandle
import com.nimbusds.jose.JWSHeader
import com.nimbusds.jwt.JWTClaimsSet
import com.nimbusds.jwt.SignedJWT
import org.bralaren.android.common.interapp.InterappException
import org.bralaren.android.common.interapp.dataquery.cardtypes.InterappHealthCardType
import org.bralaren.android.common.jwt.nimbus.TinkECDSAP256JWTSigner
import org.bralaren.android.common.jwt.nimbus.TinkECDSAP256JWTVerifier
import org.bralaren.android.common.jwt.nimbus.tinkECDSAP256JWTAlgorithm
import org.bralaren.android.common.jwt.nimbus.verifyClaims
import org.bralaren.android.common.util.CryptoHelpers
import timber.log.Timber

data class SingleAuthorizationRequestJWT(
    val vcTypes: Set<InterappHealthCardType>,
    val nonce: String,
    val encryptionPublicKeysetHandle: KeysetHandle
) {
    companion object {
        fun decodeJwt(jwt: String, issuer: String, audience: String, publicSigningKey: KeysetHandle, ): SingleAuthorizationRequestJWT {
            val verifier = TinkECDSAP256JWTVerifier(publicSigningKey)
            val signedJWT = SignedJWT.parse(jwt)
            // The signature is verified before any claim is read, so claims from a token that
            // fails verification are never used.
            if (!signedJWT.verify(verifier)) {
                throw InterappException.InvalidJWTSignature()
            }
            // The issuer and audience passed here must equal the ones encodeJWT was given, or the
            // check rejects the token.
            signedJWT.verifyClaims(issuer, audience, false)
            val nonce = signedJWT.jwtClaimsSet.getStringClaim("nonce") ?: throw InterappException.BadRequest("No nonce")
            // For example, "A,B" becomes the set {"A","B"}, and a repeated entry collapses. Only
            // an absent claim throws; an empty string yields a set holding one empty entry.
            val vcTypeStrings = signedJWT.jwtClaimsSet.getStringClaim("requested_vc_types")?.split(",")?.toSet() ?: throw InterappException.BadRequest("Bad requested VC types")
            // Entries for which fromString returns null are dropped without error, so the set can
            // be smaller than requested, or empty.
            val vcTypes = vcTypeStrings.mapNotNull { InterappHealthCardType.fromString(it) }.toSet()
            val serializedPublicKey = signedJWT.jwtClaimsSet.getStringClaim("encryption_public_keyset_handle") ?: throw InterappException.BadRequest("No encryption_public_keyset_handle claim")
            Timber.d("Create SingleAuthorizationRequestJWT vcTypes: $vcTypes")
            return SingleAuthorizationRequestJWT(vcTypes, nonce, CryptoHelpers.deserializePublicKeysetHandleFromJsonString(serializedPublicKey))
        }
    }

    fun encodeJWT(issuer: String, audience: String, masterPrivateSigningKeysetHandle: KeysetHandle): String {
        val header = JWSHeader(tinkECDSAP256JWTAlgorithm)
        val signer = TinkECDSAP256JWTSigner(masterPrivateSigningKeysetHandle)
        // decodeJwt splits this string on commas and passes each part to fromString, so id and
        // fromString must map to each other.
        val requestedVCTypes = vcTypes.joinToString(separator = ",", transform = InterappHealthCardType::id)
        val serializedEncryptionPublicKeysetHandle = CryptoHelpers.serializePublicKeysetHandleToJsonString(
            encryptionPublicKeysetHandle)
        val claimsSet = JWTClaimsSet.Builder()
            .issuer(issuer)
            .audience(audience)
            .claim("requested_vc_types", requestedVCTypes)
            .claim("nonce", nonce)
            .claim("encryption_public_keyset_handle", serializedEncryptionPublicKeysetHandle)
            .build()
        val signedJWT = SignedJWT(header, claimsSet)
        // sign fills in the signature on this object, and it must run before serialize.
        signedJWT.sign(signer)
        return signedJWT.serialize()
    }

}
