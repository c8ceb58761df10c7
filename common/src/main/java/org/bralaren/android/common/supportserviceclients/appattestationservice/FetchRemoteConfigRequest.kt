/*
 * Builds a GET request to /api/v1/mobile_configuration from the client's scheme, host and optional
 * port, and adds the given Authorization header. It sends the request with OkHttp and suspends
 * until the asynchronous callback resumes the coroutine with the body text or with an exception.
 */
package org.bralaren.android.common.supportserviceclients.appattestationservice

import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * Fetches the mobile configuration directly, without going through the generic fetch function.
 */
internal suspend fun AppAttestationServiceClient.fetchRemoteConfigRequest(
    authenticationHeaderValue: String
): String = suspendCoroutine { continuation ->
    val urlBuilder = HttpUrl.Builder()
        .scheme(scheme)
        .host(host)
    // The port is set only when one is configured; otherwise HttpUrl uses the scheme's default,
    // such as 443 for https.
    port?.let { urlBuilder.port(it) }
    urlBuilder.addPathSegment("api")
    urlBuilder.addPathSegment("v1")
    urlBuilder.addPathSegment("mobile_configuration")
    val request = Request.Builder()
        .url(urlBuilder.build())
        .addHeader("Authorization", authenticationHeaderValue)
        .build()
    val client = createClient()
    client.newCall(request)
        .enqueue(
            object : Callback {
                // Connection-level failures end the suspension by throwing this same IOException
                // in the caller.
                override fun onFailure(call: Call, e: IOException) {
                    continuation.resumeWithException(e)
                }

                override fun onResponse(call: Call, response: Response) {
                    val body = try {
                        response.body?.string()
                    } catch (e: IOException) {
                        return continuation.resumeWithException(e)
                    }
                    // Only a successful status with a body resumes normally; any other status,
                    // such as 404, throws an IOException that carries the code.
                    if (response.isSuccessful && body != null) {
                        continuation.resume(body)
                    } else {
                        continuation.resumeWithException(IOException("Unexpected response ${response.code}"))
                    }
                }
            }
        )
}
