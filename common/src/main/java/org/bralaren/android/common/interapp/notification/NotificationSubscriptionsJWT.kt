/*
 * Builds and reads a signed token that lists the notification types an app subscribes to.
 * encodeJWT joins the codes of the set into one comma-separated string claim and signs it with
 * issuer and audience. decodeJWT checks the signature and the claims first, then splits that
 * string back into a set.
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
 * Represents a signed JWT listing the notification types an app subscribes to
 */
data class NotificationSubscriptionsJWT(
    val subscriptions: Set<InterappNotificationType>
) {
    companion object {
        private const val ARRAY_CLAIM_DELIMETER = ","

        /**
         * Unlike DisconnectedAppNotificationJWT.decodeJWT, this does not rewrap signature or claim
         * errors. They propagate as their own exception types.
         */
        fun decodeJWT(
            jwt: String,
            issuer: String,
            audience: String,
            publicSigningKeysetHandle: KeysetHandle
        ): NotificationSubscriptionsJWT {
            val verifier = TinkECDSAP256JWTVerifier(publicSigningKeysetHandle)
            val signedJWT = SignedJWT.parse(jwt)
            if (!signedJWT.verify(verifier)) throw InterappException.InvalidJWTSignature()
            signedJWT.verifyClaims(issuer, audience, false)
            // Only a missing claim fails. An empty string is accepted and decodes to an empty set.
            val subscriptionString = signedJWT.jwtClaimsSet.getStringClaim("subscriptions")
                ?: throw InterappException.BadRequest("No subscriptions key")
            // Entries that are not numbers, or are unknown codes, are dropped silently. For
            // example, "1,x,9,3" yields NEW_DATA_AVAILABLE and
            // AUTHORIZATION_FLOW_COMPLETED_WITH_RESULT.
            val subscriptions = subscriptionString.split(ARRAY_CLAIM_DELIMETER).mapNotNull {
                it.toIntOrNull()?.let { int -> InterappNotificationType.fromInt(int) }
            }.toSet()

            return NotificationSubscriptionsJWT(subscriptions)
        }
    }

    fun encodeJWT(issuer: String, audience: String, privateSigningKeysetHandle: KeysetHandle): String {

        // The set's iteration order decides the string, for example "3,1". Decoding rebuilds a
        // set, so that order is not preserved.
        val subscriptionsString =
            subscriptions.joinToString(ARRAY_CLAIM_DELIMETER) { it.toInt().toString() }

        val jwtClaimsSet = JWTClaimsSet.Builder().issuer(issuer).audience(audience)
            .claim("subscriptions", subscriptionsString).build()
        val header = JWSHeader(tinkECDSAP256JWTAlgorithm)
        val signer = TinkECDSAP256JWTSigner(privateSigningKeysetHandle)
        val signedJWT = SignedJWT(header, jwtClaimsSet)
        signedJWT.sign(signer)
        return signedJWT.serialize()
    }
}
