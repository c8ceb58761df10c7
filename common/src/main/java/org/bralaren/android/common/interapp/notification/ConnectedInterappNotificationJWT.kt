/*
 * Encodes and decodes a signed token that tells a connected app which notification type occurred,
 * when it occurred, and for which connection. encodeJWT hybrid-encrypts the type with the
 * receiver's public key, using the decimal timestamp string as context info. It then
 * Base64-encodes the ciphertext as a claim and signs the claims with ECDSA P-256 via Tink.
 * decodeJWT reverses these steps in order: parse, verify the signature, check issuer and audience,
 * read the three claims, then decrypt the type. Both sides need matched keysets: the signing
 * private and public keys, and the encryption public and private keys.
 */
package org.bralaren.android.common.interapp.notification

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

/**
 * Models a notification expressed as a signed JWT. The notification type claim is encrypted
 * using Tink hybrid encryption, with the occurrence timestamp as context info, so it must be
 * decrypted using the private key of the receiving party.
 *
 * The keyset used to sign the JWT is separate from the keyset used to encrypt the notification
 * type.
 */
class ConnectedInterappNotificationJWT(
    val occuredAtMillisSinceEpoch: Long,
    val type: InterappNotificationType,
    val connectionId: String,
) {
    companion object {
        private const val KEY_NOTIFICATION_TYPE_CLAIM = "notificationType"
        private const val KEY_EPOCH_TIME_MILLIS = "epochTimeMillis"
        private const val KEY_CONNECTION_ID = "connectionId"

        fun decodeJWT(
            jwt: String,
            issuer: String,
            audience: String,
            signingPublicKeysetHandle: KeysetHandle,
            encryptionPrivateKeysetHandle: KeysetHandle,
        ): ConnectedInterappNotificationJWT {
            try {
                val verifier = TinkECDSAP256JWTVerifier(signingPublicKeysetHandle)
                val signedJWT = SignedJWT.parse(jwt)

                // The signature is checked before any claim is read or decrypted. A failure throws
                // InvalidJWTSignature, which the catch below rewraps as BadRequest.
                if (!signedJWT.verify(verifier)) {
                    throw InterappException.InvalidJWTSignature()
                }

                // Checks the claims against the expected issuer and audience. An InvalidJWTClaim
                // thrown here is rewrapped as BadRequest below.
                signedJWT.verifyClaims(issuer, audience, false)

                // Each of the three claims is required, and a missing one throws BadRequest naming
                // its key.
                val occuredAtMillisSinceEpoch = signedJWT.jwtClaimsSet.getLongClaim(
                    ConnectedInterappNotificationJWT.KEY_EPOCH_TIME_MILLIS
                ) ?: throw InterappException.BadRequest("No KEY_EPOCH_TIME_MILLIS")

                val notificationTypeString = signedJWT.jwtClaimsSet.getStringClaim(
                    ConnectedInterappNotificationJWT.KEY_NOTIFICATION_TYPE_CLAIM
                ) ?: throw InterappException.BadRequest("No KEY_NOTIFICATION_TYPE_CLAIM")

                val connectionId = signedJWT.jwtClaimsSet.getStringClaim(
                    ConnectedInterappNotificationJWT.KEY_CONNECTION_ID
                ) ?: throw InterappException.BadRequest("No KEY_CONNECTION_ID")

                val hybridDecrypt =
                    encryptionPrivateKeysetHandle.getPrimitive(HybridDecrypt::class.java)
                // The context info must be the same decimal string that encodeJWT used; for a
                // timestamp of 1234 that is the UTF-8 bytes of "1234". If the timestamp claim
                // differs from the one used at encryption, decrypt throws, and that exception
                // propagates unchanged.
                var typePlainText = hybridDecrypt.decrypt(
                    Base64.decode(notificationTypeString),
                    occuredAtMillisSinceEpoch.toString().toByteArray(Charsets.UTF_8)
                )

                val notificationType = InterappNotificationType.fromByteArray(typePlainText)
                    ?: throw InterappException.BadRequest("Bad decrypt notificationTypeString")

                return ConnectedInterappNotificationJWT(
                    occuredAtMillisSinceEpoch,
                    notificationType,
                    connectionId,
                )
            } catch (e: InterappException.InvalidJWTSignature) {
                // Only signature and claim failures are rewrapped as BadRequest. Every other
                // exception, including decryption errors, is rethrown as is.
                throw InterappException.BadRequest("InvalidJWTSignature4")
            } catch (e: InterappException.InvalidJWTClaim) {
                throw InterappException.BadRequest("InvalidJWTClaim")
            } catch (e: Throwable) {
                throw e
            }
        }
    }

    fun encodeJWT(
        issuer: String,
        audience: String,
        encryptionPublicKey: KeysetHandle,
        signingPrivateKey: KeysetHandle,
    ): String {
        val header = JWSHeader(tinkECDSAP256JWTAlgorithm)
        val signer = TinkECDSAP256JWTSigner(signingPrivateKey)
        // The type is encrypted before the claims are built because the ciphertext itself becomes
        // a claim value. The timestamp is also stored in clear, so the receiver can rebuild the
        // same context info.
        val hybridEncrypt = encryptionPublicKey.getPrimitive(HybridEncrypt::class.java)
        val notificationTypeCipherText =
            hybridEncrypt.encrypt(
                type.toByteArray(),
                occuredAtMillisSinceEpoch.toString().toByteArray(Charsets.UTF_8)
            )

        val claims =
            JWTClaimsSet.Builder()
                .issuer(issuer)
                .audience(audience)
                .claim(KEY_NOTIFICATION_TYPE_CLAIM, Base64.encode(notificationTypeCipherText))
                .claim(KEY_EPOCH_TIME_MILLIS, occuredAtMillisSinceEpoch)
                .claim(KEY_CONNECTION_ID, connectionId)
                .build()

        val signedJwt = SignedJWT(header, claims)
        // sign must run before serialize, since an unsigned SignedJWT cannot be serialized.
        signedJwt.sign(signer)
        return signedJwt.serialize()
    }
}
