/*
 * Builds Tink keysets, two for signing and one for hybrid encryption, and checks that each JWT
 * message type decodes back with the same two names and matching keys, and is refused otherwise. A
 * token signed by a keyset other than the one given for decoding fails with InvalidJWTSignature. A
 * mismatched name or an expiry in the past fails with InvalidJWTClaim.
 * CheckAuthorizationStatusRequestJWT is also encrypted to the encryption keyset, so decoding it
 * needs that keyset's private half as well as the signer's public keyset.
 */
package org.bralaren.android.common.interapp

import com.google.crypto.tink.config.TinkConfig
import java.security.GeneralSecurityException
import java.util.Date
import org.bralaren.android.common.interapp.beginauthorization.AuthorizationLaunchRequestJWT
import org.bralaren.android.common.interapp.beginauthorization.ConnectionRequestJWT
import org.bralaren.android.common.interapp.checkauthorization.CheckAuthorizationStatusRequestJWT
import org.bralaren.android.common.interapp.nonce.NonceJWT
import org.bralaren.android.common.interapp.scope.DataType
import org.bralaren.android.common.interapp.scope.Scope
import org.bralaren.android.common.interapp.scope.ScopeRequest
import org.bralaren.android.common.util.CryptoHelpers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** The JWTs of the nonce, status check and connection request messages, and their refusals. */
class InterappJWTsTest {
    /**
     * Tink's key types must be registered before any keyset handle is made; this init block comes
     * before the property initializers, so it runs first.
     */
    init {
        TinkConfig.register()
    }

    private val signing = CryptoHelpers.createSigningPrivateKeysetHandle()
    private val otherSigning = CryptoHelpers.createSigningPrivateKeysetHandle()
    private val encryption = CryptoHelpers.createHybridEncryptionPrivateKeysetHandle()
    /**
     * A getter, so each use reads the clock again and gives an expiry one minute after that
     * moment.
     */
    private val inOneMinute get() = Date(Date().time + 60_000)

    @Test
    fun nonceRoundTripAndRefusals() {
        val jwt = NonceJWT("n-1").encodeJWT("ch", "app", inOneMinute, signing)
        assertEquals("n-1", NonceJWT.decodeJWT(jwt, "ch", "app", signing.publicKeysetHandle).nonce)

        assertThrows(InterappException.InvalidJWTSignature::class.java) {
            // otherSigning is a separate keyset, so its public half cannot check a signature made
            // with signing.
            NonceJWT.decodeJWT(jwt, "ch", "app", otherSigning.publicKeysetHandle)
        }
        assertThrows(InterappException.InvalidJWTClaim::class.java) {
            // Only the second name differs, and that is reported as a claim error, not a signature
            // error.
            NonceJWT.decodeJWT(jwt, "ch", "other-app", signing.publicKeysetHandle)
        }
        // An expiry one second in the past is enough for decoding to refuse the token.
        val expired = NonceJWT("n-1").encodeJWT("ch", "app", Date(Date().time - 1_000), signing)
        assertThrows(InterappException.InvalidJWTClaim::class.java) {
            NonceJWT.decodeJWT(expired, "ch", "app", signing.publicKeysetHandle)
        }
        // The authorization launch token is refused once expired too.
        val launch = AuthorizationLaunchRequestJWT("l-1")
        assertThrows(InterappException.InvalidJWTClaim::class.java) {
            AuthorizationLaunchRequestJWT.decodeJWT(launch.encodeJWT("ch", "app", Date(Date().time - 1_000), signing), "ch", "app", signing.publicKeysetHandle)
        }
    }

    @Test
    fun checkAuthorizationStatusRequestIsSignedThenEncrypted() {
        val scopeRequest = ScopeRequest.Builder()
            .add(DataType.ClinicalResource.ImmunizationsResource, Scope.Access.READ)
            .build()
        // Here the names are given as app then ch, the reverse of the nonce test; decoding takes
        // them in the same order as encoding.
        val jwt = CheckAuthorizationStatusRequestJWT(scopeRequest)
            .encodeJWT("app", "ch", inOneMinute, signing, encryption.publicKeysetHandle)

        val decoded = CheckAuthorizationStatusRequestJWT.decodeJWT(
            jwt, "app", "ch", signing.publicKeysetHandle, encryption
        )
        assertEquals(scopeRequest, decoded.scopeRequest)

        assertThrows(InterappException.InvalidJWTSignature::class.java) {
            CheckAuthorizationStatusRequestJWT.decodeJWT(jwt, "app", "ch", otherSigning.publicKeysetHandle, encryption)
        }
        // Only the holder of the encryption private keyset can read it.
        assertThrows(GeneralSecurityException::class.java) {
            // A newly created encryption keyset is not the one the token was encrypted to, so
            // Tink's decryption fails with GeneralSecurityException.
            CheckAuthorizationStatusRequestJWT.decodeJWT(
                jwt, "app", "ch", signing.publicKeysetHandle,
                CryptoHelpers.createHybridEncryptionPrivateKeysetHandle()
            )
        }
    }

    @Test
    fun connectionRequestCarriesTheConnectionPublicKeys() {
        val connectionSigning = CryptoHelpers.createSigningPrivateKeysetHandle()
        // The request carries the public halves of a separate connection signing keyset and of the
        // encryption keyset, while signing signs the token itself; no expiry is passed.
        val jwt = ConnectionRequestJWT("n-2", connectionSigning.publicKeysetHandle, encryption.publicKeysetHandle)
            .encodeJWT("app", "ch", signing)

        val decoded = ConnectionRequestJWT.decodeJWT(jwt, "app", "ch", signing.publicKeysetHandle)
        assertEquals("n-2", decoded.nonce)
        // Keyset handles are compared through their JSON serialization, since the decoded handle
        // is a different object from the original.
        assertEquals(
            CryptoHelpers.serializePublicKeysetHandleToJsonString(connectionSigning.publicKeysetHandle),
            CryptoHelpers.serializePublicKeysetHandleToJsonString(decoded.connectionPublicSigningKeysetHandle)
        )
        assertEquals(
            CryptoHelpers.serializePublicKeysetHandleToJsonString(encryption.publicKeysetHandle),
            CryptoHelpers.serializePublicKeysetHandleToJsonString(decoded.connectionPublicEncryptionKeysetHandle)
        )
        assertThrows(InterappException.InvalidJWTSignature::class.java) {
            ConnectionRequestJWT.decodeJWT(jwt, "app", "ch", otherSigning.publicKeysetHandle)
        }
        assertThrows(InterappException.InvalidJWTClaim::class.java) {
            // Here the first name differs, and that too is a claim error.
            ConnectionRequestJWT.decodeJWT(jwt, "other-app", "ch", signing.publicKeysetHandle)
        }
    }
}
