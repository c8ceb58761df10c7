/*
 * Wraps a single connection identifier in a signed JWT and back, using the same Tink ECDSA P-256
 * master keysets and issuer and audience checks as the completion response token. Unlike that
 * decoder, decodeJWT converts signature and claim exceptions into BadRequest, so callers see a
 * single failure type for a bad signature or claim.
 */
package org.bralaren.android.common.interapp.connection

import com.google.crypto.tink.KeysetHandle
import com.nimbusds.jose.JWSHeader
import com.nimbusds.jwt.JWTClaimsSet
import com.nimbusds.jwt.SignedJWT
import org.bralaren.android.common.interapp.InterappException
import org.bralaren.android.common.jwt.nimbus.TinkECDSAP256JWTSigner
import org.bralaren.android.common.jwt.nimbus.TinkECDSAP256JWTVerifier
import org.bralaren.android.common.jwt.nimbus.tinkECDSAP256JWTAlgorithm
import org.bralaren.android.common.jwt.nimbus.verifyClaims

data class ConnectionJWT(
    val connectionIdentifier: String,
) {
    companion object {

        /**
         * Both encodeJWT and decodeJWT use this claim name, so they must agree on it for a round
         * trip.
         */
        private const val connectionIdentifierKey = "connection_identifier"

        fun decodeJWT(
            jwt: String,
            issuer: String,
            audience: String,
            masterPublicKeysetHandle: KeysetHandle
        ) : ConnectionJWT {

            // signature and claim failures are reported as bad requests
            try {
                // parse JWT
                val verifier = TinkECDSAP256JWTVerifier(masterPublicKeysetHandle)
                val signedJWT = SignedJWT.parse(jwt)

                // This is thrown inside the try, so the catch below turns it into a BadRequest
                // instead of letting InvalidJWTSignature escape.
                if (!signedJWT.verify(verifier)) {
                    throw InterappException.InvalidJWTSignature()
                }

                signedJWT.verifyClaims(issuer, audience, false)

                // A missing claim throws BadRequest directly, which reaches the last catch and is
                // rethrown unchanged.
                val connectionIdentifier = signedJWT.jwtClaimsSet.getStringClaim(
                    connectionIdentifierKey
                ) ?: throw InterappException.BadRequest("No connection_identifier key")

                return ConnectionJWT(
                    connectionIdentifier = connectionIdentifier
                )
            } catch (e: InterappException.InvalidJWTSignature) {
                throw InterappException.BadRequest("InvalidJWTSignature2")
            } catch (e: InterappException.InvalidJWTClaim) {
                throw InterappException.BadRequest("InvalidJWTClaim")
            } catch (e: Throwable) {
                // Anything else, such as a parse failure from SignedJWT.parse, is rethrown with
                // its original type.
                throw e
            }

        } // end decodeJWT

    } // end companion object

    fun encodeJWT(
        issuer: String,
        audience: String,
        masterPrivateKeysetHandle: KeysetHandle
    ) : String {

        val header =  JWSHeader(tinkECDSAP256JWTAlgorithm)
        val signer = TinkECDSAP256JWTSigner(masterPrivateKeysetHandle)

        // Only the issuer, the audience and the identifier are set, and no expiry or issue time is
        // added.
        val claimsSet = JWTClaimsSet.Builder()
            .issuer(issuer)
            .audience(audience)
            .claim(connectionIdentifierKey, this.connectionIdentifier)
            .build()

        val jwt = SignedJWT(header, claimsSet)
        jwt.sign(signer)

        return jwt.serialize()

    }

}
