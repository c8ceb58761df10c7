/*
 * Carries the URI of a data query response inside a signed token. encodeJWT encrypts the URI with
 * the recipient's public hybrid keyset, stores the Base64 ciphertext under the responseUri claim
 * with issuer and audience, and signs with a private ECDSA P-256 keyset. decodeJWT is run by the
 * holder of the matching private encryption keyset. It checks the signature, then issuer and
 * audience, then decrypts and parses the URI. Encoding and decoding must use the same claim name
 * and the same null context info for the hybrid cipher.
 */
package org.bralaren.android.common.interapp.dataquery.response

import android.net.Uri
import com.google.crypto.tink.HybridDecrypt
import com.google.crypto.tink.HybridEncrypt
import com.google.crypto.tink.KeysetHandle
import com.google.crypto.tink.subtle.Base64
import com.nimbusds.jose.JWSHeader
import com.nimbusds.jwt.JWTClaimsSet
import com.nimbusds.jwt.SignedJWT
import kotlin.text.Charsets
import org.bralaren.android.common.interapp.InterappException
import org.bralaren.android.common.jwt.nimbus.TinkECDSAP256JWTSigner
import org.bralaren.android.common.jwt.nimbus.TinkECDSAP256JWTVerifier
import org.bralaren.android.common.jwt.nimbus.tinkECDSAP256JWTAlgorithm
import org.bralaren.android.common.jwt.nimbus.verifyClaims

class DataQueryResponseUriJWT(val responseUri : Uri) {

    fun encodeJWT(issuer : String,
                  audience : String,
                  publicEncryptionKeyset : KeysetHandle,
                  privateSigningKeyset : KeysetHandle) : String {

        val header = JWSHeader(tinkECDSAP256JWTAlgorithm)
        val signer = TinkECDSAP256JWTSigner(privateSigningKeyset)

        // Only the holder of the private half of publicEncryptionKeyset can read the URI, while
        // anyone with the signing public key can check who issued it.
        val encryptedResponseUri = Base64.encode(
            publicEncryptionKeyset.getPrimitive(HybridEncrypt::class.java).encrypt(
                responseUri.toString().toByteArray(),
                null
            )
        )
        val claimsSet = JWTClaimsSet.Builder()
            .issuer(issuer)
            .audience(audience)
            .claim(RESPONSE_URI_CLAIM, encryptedResponseUri)
            .build()

        val jwt = SignedJWT(header, claimsSet)
        jwt.sign(signer)
        return jwt.serialize()

    }

    companion object {
        fun decodeJWT(
            jwt : String,
            issuer: String,
            audience: String,
            signingPublicKeysetHandle : KeysetHandle,
            privateEncryptionKeysetHandle : KeysetHandle,
        ) : DataQueryResponseUriJWT {

            try {
                val verifier = TinkECDSAP256JWTVerifier(signingPublicKeysetHandle)
                val signedJWT = SignedJWT.parse(jwt)
                if (!signedJWT.verify(verifier)) {
                    throw InterappException.InvalidJWTSignature()
                }

                // Claims are checked only after the signature passes, and decryption runs only
                // after both checks return.
                signedJWT.verifyClaims(issuer, audience, false)


                val encryptedResponseUri = signedJWT.jwtClaimsSet.getStringClaim(RESPONSE_URI_CLAIM)
                    ?: throw InterappException.BadRequest("Bad responseUri claim")
                val decryptedResponseUriBytes = privateEncryptionKeysetHandle.getPrimitive(
                    HybridDecrypt::class.java
                ).decrypt(Base64.decode(encryptedResponseUri), null)
                val decryptedResponseUri =
                    Uri.parse(String(decryptedResponseUriBytes, Charsets.UTF_8))
                return DataQueryResponseUriJWT(decryptedResponseUri)
            } catch (e : InterappException.InvalidJWTSignature) {
                // Only signature and claim failures become BadRequest here; a malformed token or a
                // failed decryption propagates as its own exception.
                throw InterappException.BadRequest("InvalidJWTSignature5")
            }
            catch (e : InterappException.InvalidJWTClaim) {
                throw InterappException.BadRequest("InvalidJWTClaim")
            }

        }

        private const val RESPONSE_URI_CLAIM = "responseUri"

    }
}
