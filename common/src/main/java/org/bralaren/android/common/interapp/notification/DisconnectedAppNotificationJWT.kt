/*
 * Builds and reads a signed token that reports which kind of interapp notification occurred and
 * when. encodeJWT signs the instance's two values together with issuer and audience claims.
 * decodeJWT checks the signature with the public keyset, then the claims, and only then reads the
 * two custom claims. Both directions share the private claim-name constants.
 */
package org.bralaren.android.common.interapp.notification

import com.google.crypto.tink.KeysetHandle
import com.nimbusds.jose.JWSHeader
import com.nimbusds.jwt.JWTClaimsSet
import com.nimbusds.jwt.SignedJWT
import org.bralaren.android.common.interapp.InterappException
import org.bralaren.android.common.jwt.nimbus.TinkECDSAP256JWTSigner
import org.bralaren.android.common.jwt.nimbus.TinkECDSAP256JWTVerifier
import org.bralaren.android.common.jwt.nimbus.tinkECDSAP256JWTAlgorithm
import org.bralaren.android.common.jwt.nimbus.verifyClaims

/**
 * Represents a signed JWT carrying a notification type and the timestamp at which it occurred
 */
class DisconnectedAppNotificationJWT(
    val occuredAtMillisSinceEpoch: Long,
    val type: InterappNotificationType
) {
    companion object {
        private const val KEY_NOTIFICATION_TYPE_CLAIM = "notificationType"
        private const val KEY_EPOCH_TIME_MILLIS = "epochTimeMillis"

        /**
         * Returns an instance only when the signature, the claims and both custom claims all pass.
         * Exceptions from SignedJWT.parse are not caught here.
         */
        fun decodeJWT(
            jwt: String,
            issuer: String,
            audience: String,
            masterPublicKeysetHandle: KeysetHandle
        ): DisconnectedAppNotificationJWT {

            try {
                val verifier = TinkECDSAP256JWTVerifier(masterPublicKeysetHandle)
                val signedJWT = SignedJWT.parse(jwt)

                // The signature is checked before any claim is read, so values from an unsigned or
                // forged token never reach the result.
                if (!signedJWT.verify(verifier)) throw InterappException.InvalidJWTSignature()
                signedJWT.verifyClaims(issuer, audience, false)

                val occurredAtMillis =
                    signedJWT.jwtClaimsSet.getLongClaim(KEY_EPOCH_TIME_MILLIS) ?: throw InterappException.BadRequest("Error on claim KEY_EPOCH_TIME_MILLIS")
                // The type travels as a decimal string, so "2" maps to CH_ACCOUNT_CREATED. A
                // non-numeric string or an unknown code such as "9" becomes BadRequest.
                val notificationType =
                    signedJWT.jwtClaimsSet.getStringClaim(KEY_NOTIFICATION_TYPE_CLAIM)
                        ?.toIntOrNull()
                        ?.let { InterappNotificationType.fromInt(it) }
                        ?: throw InterappException.BadRequest("Error on claim KEY_NOTIFICATION_TYPE_CLAIM")

                return DisconnectedAppNotificationJWT(occurredAtMillis, notificationType)

            } catch (e: InterappException.InvalidJWTSignature) {
                // Only these two JWT errors are rewrapped as BadRequest. A BadRequest thrown
                // inside the try passes through unchanged.
                throw InterappException.BadRequest("InvalidJWTSignature3")
            } catch (e: InterappException.InvalidJWTClaim) {
                throw InterappException.BadRequest("InvalidJWTClaim")
            }

        }
    }


    /**
     * The keyset must pair with the public keyset given to decodeJWT. The type is written as text,
     * for example "1", and the timestamp as a number, matching what decodeJWT reads.
     */
    fun encodeJWT(issuer: String, audience: String, signingKey: KeysetHandle): String {
        val header = JWSHeader(tinkECDSAP256JWTAlgorithm)
        val signer = TinkECDSAP256JWTSigner(signingKey)
        val jwtClaimsSet =
            JWTClaimsSet.Builder().issuer(issuer).audience(audience).claim(KEY_NOTIFICATION_TYPE_CLAIM, type.toInt().toString()).claim(
                KEY_EPOCH_TIME_MILLIS,
                occuredAtMillisSinceEpoch
            ).build()
        val signedJWT = SignedJWT(header, jwtClaimsSet)
        signedJWT.sign(signer)
        return signedJWT.serialize()
    }

}
