/*
 * Logs each OkHttp request and its response through Timber at debug level, tagging both with one
 * random ID so the two lines can be matched.
 */
package org.bralaren.android.common.supportserviceclients.appattestationservice

import java.util.Locale
import java.util.UUID
import kotlin.text.Charsets
import okhttp3.Interceptor
import okhttp3.Response
import okio.Buffer
import timber.log.Timber

class LoggingInterceptor(private val bodyLoggingEnabled: Boolean = false) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        val t1 = System.nanoTime()
        // Request body is copied into a buffer and read as UTF-8; it stays null when logging is
        // off or there is no body.
        val requestBody = if (bodyLoggingEnabled) {
            request.body?.let {
                val buffer = Buffer()
                it.writeTo(buffer)
                buffer.snapshot().string(Charsets.UTF_8)
            }
        } else {
            null
        }

        // The same ID appears in both the request and response log lines.
        val chRequestId = UUID.randomUUID()
        Timber.d(String.format(
            Locale.US,
            "Sending request %s on %s%nHeaders:%n%s%nbody:%n%s%nChRequestId:%s",
            request.url, chain.connection(), request.headers, requestBody, chRequestId
        ))


        val response = chain.proceed(request)

        val t2 = System.nanoTime()
        // peek() leaves the response body unconsumed for downstream readers
        val responseBody = if (bodyLoggingEnabled) {
            response.body?.source()?.peek()?.readString(Charsets.UTF_8)
        } else {
            null
        }

        // Elapsed time runs from before request body capture to after proceed returns; 2,500,000
        // ns prints as 2.5ms.
        Timber.d(String.format(
            Locale.US, "Received %s response for %s in %.1fms%nHeaders:%n%s%nbody:%n%s%nChRequestId:%s",
            response.code, response.request.url, (t2 - t1) / 1e6, response.headers, responseBody, chRequestId
        ))

        return response
    }
}
