/*
 * Wraps a data query's URI in a signed token. encodeJWT encrypts the URI with a hybrid encryption
 * keyset, Base64-encodes the ciphertext into one claim beside issuer and audience, and signs the
 * claim set with an ECDSA P-256 keyset through Tink. decodeJWT runs the reverse path on the
 * receiving side. It checks the signature first, then issuer and audience, and only then decrypts
 * the claim and rebuilds the DataQuery. Both sides must agree on the claim name and on null
 * context info for the hybrid cipher, or decryption fails.
 */
package org.bralaren.android.common.interapp.dataquery.request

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

class DataQueryJWT(private val dataQuery: DataQuery) {
    fun encodeJWT(issuer : String,
                  audience : String,
                  encryptionKey : KeysetHandle,
                  signingKey : KeysetHandle) : String {

        val header = JWSHeader(tinkECDSAP256JWTAlgorithm)
        val signer = TinkECDSAP256JWTSigner(signingKey)

        // The URI is encrypted as well as signed, so the serialized token does not expose the
        // query; the null context info here must match the null passed on decrypt.
        val encryptedDataQueryUri = Base64.encode(
            encryptionKey.getPrimitive(HybridEncrypt::class.java).encrypt(
                dataQuery.uri.toString().toByteArray(),
                null
            )
        )
        val claimsSet = JWTClaimsSet.Builder()
            .issuer(issuer)
            .audience(audience)
            .claim(DATA_QUERY_CLAIM, encryptedDataQueryUri)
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
            connectionPublicKeysetHandle : KeysetHandle,
            connectionEncryptionKeysetHandle : KeysetHandle,
        ) : DataQuery {

            try {
                val verifier = TinkECDSAP256JWTVerifier( connectionPublicKeysetHandle)
                val signedJWT = SignedJWT.parse(jwt)
                // The signature is checked before any claim is read, so nothing from an unsigned
                // or altered token reaches decryption.
                if (!signedJWT.verify(verifier)) {
                    throw InterappException.InvalidJWTSignature()
                }

                signedJWT.verifyClaims(issuer, audience, false)


                val encryptedDataQueryUri = signedJWT.jwtClaimsSet.getStringClaim(DATA_QUERY_CLAIM)
                    ?: throw InterappException.BadRequest("No dataQuery")
                val decryptedDataQueryUriBytes = connectionEncryptionKeysetHandle.getPrimitive(
                    HybridDecrypt::class.java
                ).decrypt(Base64.decode(encryptedDataQueryUri), null)
                val decryptedDataQueryUri =
                    Uri.parse(String(decryptedDataQueryUriBytes, Charsets.UTF_8))
                return DataQuery.fromUri(decryptedDataQueryUri) ?: throw InterappException.BadRequest("Uri incorrect")
            } catch (e : InterappException.InvalidJWTSignature) {
                // Only signature and claim failures are rewritten as BadRequest; parse or
                // decryption errors are not caught here and reach the caller unchanged.
                throw InterappException.BadRequest("InvalidJWTSignature DQJ")
            }
            catch (e : InterappException.InvalidJWTClaim) {
                throw InterappException.BadRequest("InvalidJWTClaim")
            }

        }

        private const val DATA_QUERY_CLAIM = "dataQuery"

    }
}
