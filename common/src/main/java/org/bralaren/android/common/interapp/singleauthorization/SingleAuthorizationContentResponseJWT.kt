/*
 * Packs raw content bytes and an identifier into a signed JWT and recovers them from one.
 * encodeJWT puts the issuer, audience, base64 content and identifier into the claims and signs
 * them with a private Tink keyset. decodeJwt first verifies the signature with the matching public
 * keyset, then checks the issuer and audience, then reads the two custom claims back. Both sides
 * must use the same claim names and the same issuer and audience values.
 */
package org.bralaren.android.common.interapp.singleauthorization

import com.google.crypto.tink.KeysetHandle
import com.google.crypto.tink.subtle.Base64
import com.nimbusds.jose.JWSHeader
import com.nimbusds.jwt.JWTClaimsSet
import com.nimbusds.jwt.SignedJWT
import org.bralaren.android.common.interapp.InterappException
import org.bralaren.android.common.jwt.nimbus.tinkECDSAP256JWTAlgorithm
import org.bralaren.android.common.jwt.nimbus.TinkECDSAP256JWTSigner
import org.bralaren.android.common.jwt.nimbus.TinkECDSAP256JWTVerifier
import org.bralaren.android.common.jwt.nimbus.verifyClaims

data class SingleAuthorizationContentResponseJWT(
    val contentBytes: ByteArray,
    val identifier: String
) {

    fun encodeJWT(
        issuer: String,
        audience: String,
        masterPrivateSigningKeysetHandle: KeysetHandle
    ): String {
        val header = JWSHeader(tinkECDSAP256JWTAlgorithm)
        val signer = TinkECDSAP256JWTSigner(masterPrivateSigningKeysetHandle)

        val jwtClaimsSetBuilder = JWTClaimsSet.Builder()
            .issuer(issuer)
            .audience(audience)
            .claim("content_bytes_b64", Base64.encode(contentBytes))
            .claim("identifier", identifier)

        val signedJwt = SignedJWT(header, jwtClaimsSetBuilder.build())

        signedJwt.sign(signer)

        return signedJwt.serialize()
    }

    companion object {

        fun decodeJwt(
            jwt: String,
            issuer: String,
            audience: String,
            publicSigningKey: KeysetHandle
        ): SingleAuthorizationContentResponseJWT {
            val verifier = TinkECDSAP256JWTVerifier(publicSigningKey)

            val signedJWT = SignedJWT.parse(jwt)

            // The signature is checked before any claim is read, and a failed check throws rather
            // than returning null.
            if (!signedJWT.verify(verifier)) {
                throw InterappException.InvalidJWTSignature()
            }

            // Issuer and audience are checked only after the signature has passed.
            signedJWT.verifyClaims(issuer, audience, false)

            // A missing claim throws BadRequest, which keeps it apart from a signature failure.
            val contentBytesb64 = signedJWT.jwtClaimsSet.getStringClaim(
                "content_bytes_b64"
            ) ?: throw InterappException.BadRequest("No content_bytes_b64")

            val identifier: String = signedJWT.jwtClaimsSet.getStringClaim(
                "identifier"
            ) ?: throw InterappException.BadRequest("No identifier")

            return SingleAuthorizationContentResponseJWT(
                contentBytes = Base64.decode(contentBytesb64),
                identifier = identifier
            )
        }

    }

}
