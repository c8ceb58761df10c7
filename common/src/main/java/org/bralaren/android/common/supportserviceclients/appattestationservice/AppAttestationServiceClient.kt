/*
 * Client of the app attestation service. It keeps the service's access token (APIAuthState) in
 * tokenStorage and refreshes it when it has expired; when there is none, or the refresh is refused,
 * it attests the app: a nonce from the service, a Play Integrity token for that nonce, the
 * attestation completed with the service and exchanged for a new APIAuthState. With the access
 * token it asks for this app's identity token and has other apps' identity tokens verified.
 */
package org.bralaren.android.common.supportserviceclients.appattestationservice

import android.content.Context
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.IntegrityTokenRequest
import com.google.android.play.core.integrity.IntegrityTokenResponse
import java.util.Date
import kotlin.coroutines.Continuation
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.Callback
import okhttp3.CertificatePinner
import okhttp3.ConnectionSpec
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.bralaren.android.common.http.ServiceCallback
import org.bralaren.android.common.keyvaluestore.KeyValueStore
import org.bralaren.android.common.supportserviceclients.CertificatePinningConfiguration
import org.bralaren.android.common.time.provider.TimeProvider
import timber.log.Timber

class AppAttestationServiceClient(
    private val context: Context,
    private val appInfo: AppInfo,
    internal val scheme: String,
    internal val host: String,
    internal val port: Int?,
    private val certificatePinningConfiguration: CertificatePinningConfiguration,
    private val playIntegrityCloudProjectNumber: Long?,
    internal val tokenStorage: KeyValueStore,
    private val connectionSpecs: List<ConnectionSpec>,
    private val interceptors: List<Interceptor>,
    private val timeProvider: TimeProvider,
) {

    companion object {
        /** Key of the saved APIAuthState, the one saveAPIAuthState writes. */
        private const val API_AUTH_STATE_KEY = "apiAuthState"

        /** Key under which the last failed attestation is saved. */
        const val ATTESTATION_FAILURE_KEY = "attestationFailure"

        fun authorizationHeaderValue(accessToken: String) = "Bearer $accessToken"

        private val jsonMediaType = "application/json; charset=utf-8".toMediaType()
    }

    /** The app being attested, sent with the nonce request. */
    @Serializable
    data class AppInfo(
        @SerialName("package_name") val packageName: String,
        @SerialName("app_version") val appVersion: String?,
        @SerialName("app_version_code") val appVersionCode: Long,
        @SerialName("sdk_version") val sdkVersion: String,
    )

    /** The service's tokens; access_token_expires_at is in seconds since the epoch. */
    @Serializable
    data class APIAuthState(
        val access_token: String,
        val access_token_expires_at: Long,
        val refresh_token: String,
    )

    @Serializable
    data class FetchNonceResponse(val nonce: String)

    /** A completed attestation, exchanged once for an [APIAuthState]. */
    @Serializable
    data class CompleteAttestationResponse(val attestation_token: String)

    @Serializable
    data class IdentityTokenResponse(@SerialName("identity_token") val identityToken: String)

    @Serializable
    data class VerifyResponse(val is_valid: Boolean)

    /** Why the last attestation failed; failed_at is in milliseconds since the epoch. */
    @Serializable
    data class AttestationFailure(
        val status_code: Int? = null,
        val error: String? = null,
        val detail: String? = null,
        val failed_at: Long,
    )

    private val authStateMutex = Mutex()
    private val httpClient: OkHttpClient by lazy { createClient() }

    /**
     * Pins apply only to TLS connections to the configured hosts, so a plain http service on
     * another host is reached without them.
     */
    internal fun createClient(): OkHttpClient {
        val certificatePinner = CertificatePinner.Builder().apply {
            certificatePinningConfiguration.hostToKeys.forEach { (host, keys) -> add(host, *keys.toTypedArray()) }
        }.build()
        return OkHttpClient.Builder()
            .connectionSpecs(connectionSpecs)
            .certificatePinner(certificatePinner)
            .apply { interceptors.forEach { addInterceptor(it) } }
            .addInterceptor(LoggingInterceptor())
            .build()
    }

    /**
     * Asks the service for this app's identity token, which carries the attestation result and
     * the given public key.
     */
    suspend fun fetchIdentityToken(publicKeyJson: String): String {
        val accessToken = freshAccessTokenForRequest()
        val body = Json(builderAction = IdentityTokenJsonFormat).encodeToString(mapOf("public_key_json" to publicKeyJson))
        return post("identity_token", body, accessToken, ::IdentityTokenCallback)
    }

    /**
     * @return whether the service signed the identity token jwt and it has not expired
     */
    suspend fun verify(jwt: String): Boolean {
        val accessToken = freshAccessTokenForRequest()
        val body = Json(builderAction = AppAttestationServiceClientVerifyFormat).encodeToString(mapOf("jwt" to jwt))
        return post("verify", body, accessToken, ::VerifyServiceCallback)
    }

    /**
     * The saved access token while it is valid; else a refreshed one, or one from a new
     * attestation when there is none or the refresh is refused.
     */
    internal suspend fun freshAccessTokenForRequest(): String = authStateMutex.withLock {
        freshAccessToken()
    }

    private suspend fun freshAccessToken(): String {
        val savedAuthState = loadAPIAuthState()
        val nowSeconds = (timeProvider.nowOrNull() ?: Date()).time / 1000
        if (savedAuthState != null && savedAuthState.access_token_expires_at > nowSeconds) {
            return savedAuthState.access_token
        }
        val authState = savedAuthState?.let {
            try {
                refresh(it.refresh_token)
            } catch (e: ServiceCallback.ServiceCallbackError.UnsuccessfulRequest) {
                Timber.d(e, "Refresh refused, attesting again")
                null
            }
        } ?: authenticate(performAttestation())
        saveAPIAuthState(authState)
        return authState.access_token
    }

    private suspend fun loadAPIAuthState(): APIAuthState? =
        tokenStorage.get(API_AUTH_STATE_KEY)?.let {
            Json(builderAction = LoadAPIAuthStateFormat).decodeFromString<APIAuthState>(String(it))
        }

    private suspend fun refresh(refreshToken: String): APIAuthState {
        val body = Json(builderAction = RefreshFormat).encodeToString(mapOf("refresh_token" to refreshToken))
        return post("refresh", body, null, ::RefreshServiceCallback)
    }

    private suspend fun authenticate(completeAttestationResponse: CompleteAttestationResponse): APIAuthState {
        val body = Json.encodeToString(mapOf("attestation_token" to completeAttestationResponse.attestation_token))
        return post("authenticate", body, null, ::AuthenticateResponseCallback)
    }

    /**
     * Nonce, Play Integrity token and completion; a failure of the last two is saved under
     * [ATTESTATION_FAILURE_KEY] and rethrown.
     */
    private suspend fun performAttestation(): CompleteAttestationResponse {
        val nonceRequest = Json(builderAction = NonceRequestJsonFormat).encodeToString(appInfo)
        val nonce = post("nonce", nonceRequest, null, ::NonceCallback).nonce
        try {
            val integrityToken = requestIntegrityToken(nonce).token()
            val body = Json.encodeToString(mapOf("nonce" to nonce, "integrity_token" to integrityToken))
            return post("complete_attestation", body, null, ::CompleteAttestationCallback)
        } catch (e: Exception) {
            Timber.w(e, "Attestation failed")
            val failedAt = (timeProvider.nowOrNull() ?: Date()).time
            val attestationFailure = (e as? ServiceCallback.ServiceCallbackError.UnsuccessfulRequest)?.let {
                AttestationFailure(it.statusCode, it.errorResponse?.error, it.errorResponse?.detail ?: it.message, failedAt)
            } ?: AttestationFailure(error = e::class.java.simpleName, detail = e.message, failed_at = failedAt)
            saveAttestationFailureObject(attestationFailure, ATTESTATION_FAILURE_KEY)
            throw e
        }
    }

    /**
     * The listeners run on the IO dispatcher rather than the main thread, which the caller may be
     * blocking.
     */
    private suspend fun requestIntegrityToken(nonce: String): IntegrityTokenResponse = suspendCoroutine { continuation ->
        val request = IntegrityTokenRequest.builder()
            .setNonce(nonce)
            .apply { playIntegrityCloudProjectNumber?.let { setCloudProjectNumber(it) } }
            .build()
        IntegrityManagerFactory.create(context.applicationContext)
            .requestIntegrityToken(request)
            .addOnSuccessListener(Dispatchers.IO.asExecutor(), PerformAttestationIntegritySuccess(continuation))
            .addOnFailureListener(Dispatchers.IO.asExecutor(), PerformAttestationIntegrityFailure(continuation))
    }

    /**
     * POSTs the JSON body to /api/v1/[endpoint], with the access token when given, and suspends
     * until the callback made by [callback] resumes with the decoded response or its error.
     */
    private suspend fun <T : Any> post(
        endpoint: String,
        body: String,
        accessToken: String?,
        callback: (Continuation<T?>) -> Callback
    ): T = withContext(Dispatchers.IO) {
        suspendCoroutine<T?> { continuation ->
            val urlBuilder = HttpUrl.Builder()
                .scheme(scheme)
                .host(host)
            port?.let { urlBuilder.port(it) }
            urlBuilder.addPathSegment("api")
            urlBuilder.addPathSegment("v1")
            urlBuilder.addPathSegment(endpoint)
            val request = Request.Builder()
                .url(urlBuilder.build())
                .post(body.toRequestBody(jsonMediaType))
                .apply { accessToken?.let { addHeader("Authorization", authorizationHeaderValue(it)) } }
                .build()
            httpClient.newCall(request).enqueue(callback(continuation))
        } ?: throw ServiceCallback.ServiceCallbackError.EmptyResponse("Empty $endpoint response")
    }
}
