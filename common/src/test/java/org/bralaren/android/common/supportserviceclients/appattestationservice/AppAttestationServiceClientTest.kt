/*
 * Tests AppAttestationServiceClient against a local AttestationServerStandIn that records each
 * endpoint it is asked for. A first identity token needs nonce, complete_attestation and
 * authenticate before identity_token. A saved access token is reused, refreshed once it expires,
 * and replaced by a new attestation when the refresh is refused. Tokens and failures are kept in a
 * KeyValueStore that tests can share between clients. That is how they trace which endpoints a
 * later call skips or repeats. Setup installs the keystore and clears the shared
 * CommonHealthStore, and teardown closes every server that was started.
 */
package org.bralaren.android.common.supportserviceclients.appattestationservice

import com.nimbusds.jose.JWSAlgorithm
import com.nimbusds.jose.JWSHeader
import com.nimbusds.jose.crypto.ECDSASigner
import com.nimbusds.jose.jwk.Curve
import com.nimbusds.jose.jwk.gen.ECKeyGenerator
import com.nimbusds.jwt.SignedJWT
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.util.Date
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import org.bralaren.android.common.connection.OKHTTPConnectionSpecs
import org.bralaren.android.common.http.ServiceCallback.ServiceCallbackError
import org.bralaren.android.common.interapp.identitytoken.data.datasource.DefaultIdentityTokenVerifier
import org.bralaren.android.common.interapp.identitytoken.data.datasource.DefaultMyIdentityTokenDataSource
import org.bralaren.android.common.interapp.identitytoken.data.datasource.IdentityTokenError
import org.bralaren.android.common.interapp.identitytoken.data.datasource.IdentityTokenVerifierException
import org.bralaren.android.common.interapp.identitytoken.data.datasource.developermode.DeveloperMyIdentityTokenDataSource
import org.bralaren.android.common.interapp.identitytoken.data.models.IdentityToken
import org.bralaren.android.common.keyvaluestore.ConcreteKeyValueStore
import org.bralaren.android.common.keyvaluestore.KeyValueStore
import org.bralaren.android.common.keyvaluestore.SecureNamespacedKeyValueStore
import org.bralaren.android.common.supportserviceclients.CertificatePinningConfiguration
import org.bralaren.android.common.time.provider.TimeProvider
import org.bralaren.android.common.util.DefaultAndroidKeystoreClientWrapper
import org.bralaren.android.common.util.DefaultCryptoProvider
import org.bralaren.android.commonhealthclient.CommonHealthStore
import org.bralaren.android.commonhealthclient.CommonHealthStoreConfiguration.AttestationServiceConfiguration
import org.bralaren.android.commonhealthclient.InMemoryKeyValueStore
import org.bralaren.android.commonhealthclient.application
import org.bralaren.android.commonhealthclient.clearSharedInstance
import org.bralaren.android.commonhealthclient.developerConfiguration
import org.bralaren.android.stubs.attestation.AttestationServerStandIn
import org.bralaren.android.stubs.attestation.AttestationServerStandIn.RegisteredApp
import org.bralaren.android.stubs.keystore.AndroidKeyStoreStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Production-mode identity through the attestation server and Play Integrity stand-ins.
 */
@RunWith(RobolectricTestRunner::class)
class AppAttestationServiceClientTest {

    /**
     * The server expects this project number. A client given another number has its integrity
     * token refused.
     */
    private val project = 4711L
    /**
     * Every server a test starts is kept here so tearDown can close each one.
     */
    private val servers = mutableListOf<AttestationServerStandIn>()

    /**
     * A negative lifetime makes the server issue identity tokens that have already expired.
     */
    private fun server(identityTokenLifetimeSeconds: Long = 3600) =
        AttestationServerStandIn(project, listOf(RegisteredApp(application.packageName)), identityTokenLifetimeSeconds = identityTokenLifetimeSeconds)
            .also { servers.add(it) }

    /** The device clock, moved on as the test asks. */
    private class Clock(var offsetMillis: Long = 0) : TimeProvider {
        /**
         * The offset moves the client's clock without changing the system time; nowOrNull never
         * returns null.
         */
        override fun now() = Date(System.currentTimeMillis() + offsetMillis)
        override fun nowOrNull() = now()
    }

    /** An app's secure store: encrypted with a keystore key over a plain one. */
    private fun secureStore() = SecureNamespacedKeyValueStore(
        InMemoryKeyValueStore(secure = false), "attestation_test", DefaultCryptoProvider(DefaultAndroidKeystoreClientWrapper())
    )

    /**
     * Clients given the same storage share the tokens saved under this namespace.
     */
    private fun storage(): KeyValueStore = ConcreteKeyValueStore("app_attestation_service", secureStore())

    /** Built as CommonHealthStore builds it. */
    private fun client(port: Int, storage: KeyValueStore = storage(), projectNumber: Long? = project, clock: TimeProvider = Clock()) =
        AppAttestationServiceClient(
            application,
            AppAttestationServiceClient.AppInfo(application.packageName, "1.0", 1L, "1.9.9"),
            "http", "localhost", port,
            CertificatePinningConfiguration.commonHealthProd,
            projectNumber,
            storage,
            OKHTTPConnectionSpecs.insecureConnectionSpecs,
            emptyList(),
            clock
        )

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        // The shared CommonHealthStore is cleared so each test initializes it from scratch.
        clearSharedInstance()
    }

    @After
    fun tearDown() {
        servers.forEach { it.close() }
        clearSharedInstance()
    }

    @Test
    fun storeInProductionModeObtainsItsIdentityTokenThroughTheServerAndItPassesVerify() = runBlocking {
        val server = server()
        // With developer mode off, the store takes its identity token through the attestation
        // server instead of a local developer token.
        val configuration = developerConfiguration().copy(
            developerModeEnabled = false,
            attestationServiceConfiguration = AttestationServiceConfiguration(project, "http", "localhost", server.port)
        )
        CommonHealthStore.initialize(application, configuration, secureStore())

        val jwt = CommonHealthStore.getSharedInstance().identityTokenRepository.getMyIdentityToken()

        // A first token needs the full chain, in this order, before identity_token is called.
        assertEquals(listOf("nonce", "complete_attestation", "authenticate", "identity_token"), server.requestedEndpoints)
        val attestationResult = IdentityToken.fromJWT(jwt).attestationResult
        assertEquals(application.packageName, attestationResult.appId)
        assertTrue(attestationResult.registeredWithAAS)
        assertFalse(attestationResult.isPlayRecognized)
        // verify returns normally for a valid token and throws otherwise, so reaching the end is
        // the pass.
        DefaultIdentityTokenVerifier(client(server.port)).verify(jwt)
    }

    @Test
    fun forgedOrExpiredIdentityTokensAreRefused() = runBlocking {
        val server = server()
        val genuine = SignedJWT.parse(client(server.port).fetchIdentityToken("{}"))
        val verifier = DefaultIdentityTokenVerifier(client(server.port))

        // The claims are kept, but a freshly generated P-256 key signs them, so the signature no
        // longer matches the server's key.
        val reSigned = SignedJWT(JWSHeader(JWSAlgorithm.ES256), genuine.jwtClaimsSet)
            .apply { sign(ECDSASigner(ECKeyGenerator(Curve.P_256).generate())) }.serialize()
        val developerToken = DeveloperMyIdentityTokenDataSource(application.packageName, "1.0", "1").getMyIdentityToken("{}")
        // A lifetime of minus 60 seconds makes the token expired when issued.
        val expiredServer = server(identityTokenLifetimeSeconds = -60)
        val expired = client(expiredServer.port).fetchIdentityToken("{}")

        // All three tokens must fail with the same exception type.
        for (jwt in listOf(reSigned, developerToken, expired)) {
            assertThrows(IdentityTokenVerifierException.IdentityTokenVerificationFailed::class.java) {
                runBlocking { verifier.verify(jwt) }
            }
        }
    }

    @Test
    fun expiredAccessTokenIsRefreshedAndARefusedRefreshAttestsAgain() = runBlocking {
        val server = server()
        val storage = storage()
        val clock = Clock()
        val client = client(server.port, storage, clock = clock)
        client.fetchIdentityToken("{}")
        // The second call reuses the saved access token, so only identity_token is requested
        // again.
        client.fetchIdentityToken("{}")

        // Moving the clock two hours ahead makes the saved access token count as expired. The next
        // call therefore goes through refresh before identity_token.
        clock.offsetMillis = 2 * 3600 * 1000L
        client.fetchIdentityToken("{}")
        assertEquals(
            listOf("nonce", "complete_attestation", "authenticate", "identity_token", "identity_token", "refresh", "identity_token"),
            server.requestedEndpoints
        )

        // Another server knows none of the saved tokens.
        val otherServer = server()
        // The new server refuses the refresh, and the client falls back to a full attestation with
        // the same storage.
        client(otherServer.port, storage, clock = clock).fetchIdentityToken("{}")
        assertEquals(listOf("refresh", "nonce", "complete_attestation", "authenticate", "identity_token"), otherServer.requestedEndpoints)
    }

    @Test
    fun connectionLostInAnErrorBodyFailsTheCall() {
        // The server answers 500 and the connection drops partway through the body.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { socket ->
            thread { socket.accept().use { it.getOutputStream().write("HTTP/1.1 500 Error\r\nContent-Length: 100\r\n\r\n{".toByteArray()) } }
            // The call runs on the IO dispatcher so the timeout below can bound the wait. If the
            // client hung, the timeout would throw a cancellation exception, not an IOException,
            // and the assertion would fail.
            val call = CoroutineScope(Dispatchers.IO).async { client(socket.localPort).fetchIdentityToken("{}") }
            assertThrows(IOException::class.java) { runBlocking { withTimeout(10_000) { call.await() } } }
        }
    }

    @Test
    fun failedAttestationIsSavedAndReported() = runBlocking {
        val server = server()
        val storage = storage()
        // Reads the failure record saved by the client and decodes its JSON, or gives null when
        // none was saved.
        fun savedFailure() = runBlocking { storage.get(AppAttestationServiceClient.ATTESTATION_FAILURE_KEY) }
            ?.let { Json.decodeFromString<AppAttestationServiceClient.AttestationFailure>(String(it)) }

        // An integrity token for another cloud project: the server refuses it.
        val refused = assertThrows(ServiceCallbackError.UnsuccessfulRequest::class.java) {
            // Project number 1 does not match the server's 4711.
            runBlocking { client(server.port, storage, projectNumber = 1L).fetchIdentityToken("{}") }
        }
        assertEquals(403, refused.statusCode)
        // The HTTP status and the server's error text are saved alongside the thrown error.
        assertEquals(403, savedFailure()?.status_code)
        assertEquals("integrity_token_invalid", savedFailure()?.error)
        assertThrows(IdentityTokenError.TokenMissing::class.java) {
            // Through DefaultMyIdentityTokenDataSource the same refusal surfaces as TokenMissing.
            runBlocking { DefaultMyIdentityTokenDataSource(client(server.port, storage(), projectNumber = 1L)).getMyIdentityToken("{}") }
        }

        // No cloud project number: Play Integrity itself fails.
        assertThrows(IllegalArgumentException::class.java) {
            // With no project number, the failure comes before any HTTP response.
            runBlocking { client(server.port, storage, projectNumber = null).fetchIdentityToken("{}") }
        }
        // The new failure replaces the saved one: it has no status code, and its error is the
        // exception's class name.
        assertNull(savedFailure()?.status_code)
        assertEquals("IllegalArgumentException", savedFailure()?.error)
        // Neither failed attempt got as far as identity_token.
        assertFalse(server.requestedEndpoints.contains("identity_token"))
    }
}
