/*
 * Carries the scope request of an authorization status check. encodeJWT signs the issuer,
 * audience, expiration and scope request (as JSON) with the connection's private signing keyset,
 * then encrypts the whole signed token to the receiver's public encryption keyset and returns the
 * ciphertext in Base64. decodeJWT decrypts with the matching private keyset, checks the signature
 * with the sender's public signing keyset, then the claims and expiration, and only then reads the
 * scope request.
 */
package org.bralaren.android.common.interapp.checkauthorization

import com.google.crypto.tink.HybridDecrypt
import com.google.crypto.tink.HybridEncrypt
import com.google.crypto.tink.KeysetHandle
import com.google.crypto.tink.subtle.Base64
import com.nimbusds.jose.JWSHeader
import com.nimbusds.jwt.JWTClaimsSet
import com.nimbusds.jwt.SignedJWT
import java.util.Date
import kotlin.text.Charsets
import org.bralaren.android.common.interapp.InterappException
import org.bralaren.android.common.interapp.scope.ScopeRequest
import org.bralaren.android.common.jwt.nimbus.TinkECDSAP256JWTSigner
import org.bralaren.android.common.jwt.nimbus.TinkECDSAP256JWTVerifier
import org.bralaren.android.common.jwt.nimbus.tinkECDSAP256JWTAlgorithm
import org.bralaren.android.common.jwt.nimbus.verifyClaims

class CheckAuthorizationStatusRequestJWT(val scopeRequest: ScopeRequest) {

    fun encodeJWT(
        issuer: String,
        audience: String,
        expiration: Date,
        signingPrivateKeysetHandle: KeysetHandle,
        encryptionPublicKeysetHandle: KeysetHandle
    ): String {
        val header = JWSHeader(tinkECDSAP256JWTAlgorithm)
        val signer = TinkECDSAP256JWTSigner(signingPrivateKeysetHandle)
        val claimsSet = JWTClaimsSet.Builder()
            .issuer(issuer)
            .audience(audience)
            .expirationTime(expiration)
            .claim(SCOPE_REQUEST_KEY, scopeRequest.toJson())
            .build()
        val signedJWT = SignedJWT(header, claimsSet)
        signedJWT.sign(signer)
        // The null context info here must match the null passed on decrypt.
        return Base64.encode(
            encryptionPublicKeysetHandle.getPrimitive(HybridEncrypt::class.java).encrypt(
                signedJWT.serialize().toByteArray(Charsets.UTF_8),
                null
            )
        )
    }

    companion object {
        private const val SCOPE_REQUEST_KEY = "scope_request"

        fun decodeJWT(
            jwt: String,
            issuer: String,
            audience: String,
            signingPublicKeysetHandle: KeysetHandle,
            encryptionPrivateKeysetHandle: KeysetHandle
        ): CheckAuthorizationStatusRequestJWT {
            val decrypted = encryptionPrivateKeysetHandle.getPrimitive(HybridDecrypt::class.java)
                .decrypt(Base64.decode(jwt), null)
            val signedJWT = SignedJWT.parse(String(decrypted, Charsets.UTF_8))
            if (!signedJWT.verify(TinkECDSAP256JWTVerifier(signingPublicKeysetHandle))) {
                throw InterappException.InvalidJWTSignature()
            }
            signedJWT.verifyClaims(issuer, audience, true)
            val scopeRequestJson = signedJWT.jwtClaimsSet.getStringClaim(SCOPE_REQUEST_KEY)
                ?: throw InterappException.BadRequest("No scope_request")
            return CheckAuthorizationStatusRequestJWT(
                ScopeRequest.fromJson(scopeRequestJson)
                    ?: throw InterappException.BadRequest("Poorly formatted scope_request")
            )
        }
    }
}
