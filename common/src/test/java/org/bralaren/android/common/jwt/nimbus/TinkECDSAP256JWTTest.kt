/*
 * Tests AuthorizationResponseCodeJWT signing and decoding with a Tink ECDSA P-256 keyset. Each
 * test makes a fresh private keyset and derives its public half from it. encode signs a token with
 * a fixed identifier, two fixed name arguments and an expiration. Decoding refuses a token when
 * the key, either name or the expiration does not match.
 */
package org.bralaren.android.common.jwt.nimbus

import com.google.crypto.tink.config.TinkConfig
import com.google.crypto.tink.signature.EcdsaPublicKey
import com.google.crypto.tink.subtle.EllipticCurves
import com.nimbusds.jose.crypto.ECDSAVerifier
import com.nimbusds.jwt.SignedJWT
import java.security.KeyFactory
import java.security.interfaces.ECPublicKey
import java.security.spec.ECPublicKeySpec
import java.util.Date
import org.bralaren.android.common.interapp.InterappException
import org.bralaren.android.common.interapp.completeauthorization.AuthorizationResponseCodeJWT
import org.bralaren.android.common.util.CryptoHelpers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class TinkECDSAP256JWTTest {
    /**
     * Kotlin runs init blocks and property initializers in the order they are declared, so Tink is
     * registered before privateKeyset is created below.
     */
    init {
        TinkConfig.register()
    }

    private val privateKeyset = CryptoHelpers.createSigningPrivateKeysetHandle()
    private val publicKeyset = privateKeyset.publicKeysetHandle
    /**
     * The value is fixed when the instance is built; JUnit builds one instance per test, so each
     * test has a fresh one-minute window.
     */
    private val inOneMinute = Date(Date().time + 60_000)

    private fun encode(expiration: Date = inOneMinute) =
        AuthorizationResponseCodeJWT("code-id").encodeJWT("app", "commonhealth", expiration, privateKeyset)

    @Test
    fun roundTripGivesTheSignedClaims() {
        val decoded = AuthorizationResponseCodeJWT.decodeJWT(encode(), "app", "commonhealth", publicKeyset)
        assertEquals("code-id", decoded.authorizationResponseCodeIdentifier)
    }

    @Test
    fun signatureIsStandardES256() {
        // The Tink public point is rebuilt as a JCA key on the NIST P-256 curve, so Nimbus can
        // check the signature without Tink.
        val tinkKey = publicKeyset.primary.key as EcdsaPublicKey
        val javaKey = KeyFactory.getInstance("EC").generatePublic(
            ECPublicKeySpec(tinkKey.publicPoint, EllipticCurves.getNistP256Params())
        ) as ECPublicKey
        val jwt = SignedJWT.parse(encode())
        assertEquals("ES256", jwt.header.algorithm.name)
        assertTrue(jwt.verify(ECDSAVerifier(javaKey)))
    }

    @Test
    fun refusesOtherKeyIssuerAudienceAndExpiredTokens() {
        val otherPublicKeyset = CryptoHelpers.createSigningPrivateKeysetHandle().publicKeysetHandle
        // A keyset that did not sign the token is reported as InvalidJWTSignature.
        assertThrows(InterappException.InvalidJWTSignature::class.java) {
            AuthorizationResponseCodeJWT.decodeJWT(encode(), "app", "commonhealth", otherPublicKeyset)
        }
        // A wrong first or second name argument, or an expiration already past, is reported as
        // InvalidJWTClaim, not as a signature error.
        assertThrows(InterappException.InvalidJWTClaim::class.java) {
            AuthorizationResponseCodeJWT.decodeJWT(encode(), "other", "commonhealth", publicKeyset)
        }
        assertThrows(InterappException.InvalidJWTClaim::class.java) {
            AuthorizationResponseCodeJWT.decodeJWT(encode(), "app", "other", publicKeyset)
        }
        assertThrows(InterappException.InvalidJWTClaim::class.java) {
            // The expiration is one second in the past, so decoding fails even though the
            // signature is valid.
            AuthorizationResponseCodeJWT.decodeJWT(encode(Date(Date().time - 1000)), "app", "commonhealth", publicKeyset)
        }
    }
}
