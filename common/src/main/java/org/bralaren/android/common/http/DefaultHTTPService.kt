/*
 * Implements HTTPService on top of OkHttp. Each public method builds a Request from the URL, the
 * optional headers and, for DELETE and POST, a JSON body. It then passes the Request to a helper
 * that decides whether the response body is read as a String or as bytes. Both helpers funnel into
 * performRawRequest, which enqueues the call and suspends until a ServiceCallback resumes it.
 * There, socket and callback failures are translated into HTTPServiceException subclasses. No
 * state is shared between calls, since each request builds its own client.
 */
package org.bralaren.android.common.http

import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlin.coroutines.suspendCoroutine
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import timber.log.Timber

/**
 * Simple HTTP service that wraps okhttp
 */
class DefaultHTTPService : HTTPService {
    override suspend fun <T> get(
        url: String,
        headers: Map<String, String>?,
        responseTransformation: (response: String) -> T
    ): T {
        // A null header map adds nothing, and a builder given no method defaults to GET. addHeader
        // appends rather than replaces, so an existing header name is sent twice.
        val request = Request.Builder().apply {
            url(url)

            headers?.forEach {
                addHeader(it.key, it.value)
            }
        }.build()

        return this.performRequestResponseString(request, responseTransformation)
    }

    override suspend fun <T> delete(
        url: String,
        json: String,
        headers: Map<String, String>?,
        responseTransformation: (response: String) -> T
    ): T {
        // Uses the companion's JSON media type, so the server sees Content-Type application/json
        // with charset utf-8.
        val body = RequestBody.create(JSON, json)

        val request = Request.Builder().apply {
            url(url)
            headers?.forEach {
                addHeader(it.key, it.value)
            }
            delete(body)
        }.build()

        return this.performRequestResponseString(request, responseTransformation)
    }

    override suspend fun <T> getRawData(
        url: String,
        headers: Map<String, String>?,
        responseTransformation: (response: ByteArray) -> T
    ): T {
        val request = Request.Builder().apply {
            url(url)

            headers?.forEach {
                addHeader(it.key, it.value)
            }
        }.build()

        // Takes the byte path, so binary payloads are never decoded as text.
        return this.performRequestResponseRaw(request, responseTransformation)
    }

    override suspend fun <T> postJSON(
        requestUrl: String,
        json: String,
        headers: Map<String, String>,
        responseTransformation: (response: String) -> T
    ): T =
        RequestBody.create(JSON, json)
            .let { requestBody ->
                Request
                    .Builder()
                    .apply {
                        url(requestUrl)

                        // headers is non-null here, unlike the other methods; an empty map simply
                        // adds no headers.
                        for (header in headers) {
                            addHeader(header.key, header.value)
                        }

                        post(requestBody)
                    }
                    .build()
            }.let { request ->
                this.performRequestResponseString(request, responseTransformation)
            }

    /*
     * Private helpers
     */
    private suspend fun <T> performRequestResponseRaw(
        request: Request,
        transformation: (response: ByteArray) -> T
    ): T = this.performRawRequest(request) {
        // bytes() reads the whole body into memory before the transformation sees it.
        transformation(it.bytes())
    }

    private suspend fun <T> performRequestResponseString(
        request: Request,
        transformation: (response: String) -> T
    ): T = this.performRawRequest(request) {
        // string() reads the whole body and decodes it with the charset from Content-Type, falling
        // back to UTF-8.
        transformation(it.string())
    }

    private suspend fun <T> performRawRequest(
        request: Request,
        transformation: (responseBody: ResponseBody) -> T
    ): T {
        // Only header names are logged, values may carry credentials
        Timber.d("Raw Request url: ${request.url} headers: ${request.headers.names()} body: ${request.body}")

        return try {
            // suspendCoroutine parks the caller until the callback resumes the continuation. An
            // exception it resumes with is rethrown at this point, which is why the catch blocks
            // below can translate it.
            suspendCoroutine { continuation ->
                val client = OkHttpClient.Builder().build()
                val call = client.newCall(request)

                call.enqueue(object : ServiceCallback<T>(continuation) {
                    // This runs on OkHttp's callback thread, not in the caller's coroutine
                    // context, so the transformation should not rely on the caller's thread.
                    override fun responseObject(body: ResponseBody): T {
                        Timber.d("Received response")
                        return transformation(body)
                    }

                    override fun serializationErrorMessage(response: Response): String {
                        Timber.w("Serialization Error")
                        return "Could not deserialize parameters"
                    }

                    override fun unsuccessfulRequestMessage(response: Response): String {
                        Timber.w("Unsuccessful response")
                        return "The request was unsuccessful"
                    }
                })
            }
        } catch (e: SocketTimeoutException) {
            // Specific types are caught before the final Throwable, so only otherwise unmatched
            // failures become OtherError. Every branch keeps the original exception as cause.
            throw HTTPServiceException.TimeoutException(e.message ?: "A timeout occurred", e)
        } catch (e: SocketException) {
            throw HTTPServiceException.ConnectionError(e.message ?: "A connection error occurred", e)
        } catch (e: UnknownHostException) {
            throw HTTPServiceException.UnknownHostError(
                e.message ?: "Could not resolve host. Perhaps there's no internet connectivity?", e
            )
        } catch (e: ServiceCallback.ServiceCallbackError.SerializationError) {
            throw HTTPServiceException.SerializationError(e.message ?: "A serialization error occurred", e)
        } catch (e: ServiceCallback.ServiceCallbackError.EmptyResponse) {
            throw HTTPServiceException.EmptyResponse(e.message ?: "The response was empty", e)
        } catch (e: ServiceCallback.ServiceCallbackError.UnsuccessfulRequest) {
            // Copies statusCode and responseBody from the callback error, so a 404 reaches callers
            // as UnsuccessfulRequest with statusCode 404.
            throw HTTPServiceException.UnsuccessfulRequest(e.statusCode, e.responseBody, e.message ?: "The request was not successful", e)
        } catch (e: Throwable) {
            throw HTTPServiceException.OtherError(e.message ?: "An error occurred", e)
        }
    }

    companion object {
        /**
         * toMediaTypeOrNull returns null for a malformed string. The elvis turns that into a failure
         * when the class initializes, not on the first request.
         */
        private val JSON = "application/json; charset=utf-8".toMediaTypeOrNull()
            ?: throw Exception("Cannot create JSON media type")
    }
}
