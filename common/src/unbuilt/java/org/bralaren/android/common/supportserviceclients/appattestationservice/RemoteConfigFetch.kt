/*
 * Suspending function object that fetches the mobile configuration as a String. It stops at once
 * if the client is invalidated, then gets a fresh access token. On the IO dispatcher it sends an
 * authorized GET to api/v1/mobile_configuration and suspends until RemoteConfigCallback resumes
 * it.
 */
package org.bralaren.android.common.supportserviceclients.appattestationservice

import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Fetcher for system mobile configuration
 */
internal class RemoteConfigFetch(private val client: AppAttestationServiceClient):
    suspend () -> String {
    override suspend fun invoke(): String {
        val client = client
        // Checked before the token request, so an invalidated client makes no network call.
        if (client.invalidated) throw Exception("invalidated")

        val accessToken = client.freshAccessTokenForRequest()

        return withContext(Dispatchers.IO) {
            suspendCoroutine { continuation ->
                val urlBuilder = okhttp3.HttpUrl.Builder()
                    .scheme(client.scheme)
                    .host(client.host)

                // The port is set only when the client has one; otherwise OkHttp uses the scheme's
                // default, for example 443 for https.
                client.port?.let { urlBuilder.port(it) }

                urlBuilder.addPathSegment("api")
                urlBuilder.addPathSegment("v1")
                urlBuilder.addPathSegment("mobile_configuration")

                val request = Request.Builder()
                    .url(urlBuilder.build())
                    .addHeader(
                        "Authorization",
                        AppAttestationServiceClient.Companion.authorizationHeaderValue(accessToken)
                    )
                    .build()

                val httpClient = client.createClient()
                httpClient.newCall(request).enqueue(
                    RemoteConfigCallback(
                        continuation = continuation,
                        superContinuation = continuation
                    )
                )
            }
        }
    }


}
