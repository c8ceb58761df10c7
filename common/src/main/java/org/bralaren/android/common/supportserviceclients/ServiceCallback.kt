/*
 * Bridges an OkHttp asynchronous callback to a suspended coroutine by resuming the given
 * continuation once per call outcome, with either a value or an exception. Subclasses supply
 * responseObject to decode a successful body, and serializationErrorMessage to describe the case
 * where decoding yields null. Non-2xx responses become UnsuccessfulRequest, which carries the
 * status code, the raw body and an ErrorResponse when the body parses as one.
 */
package org.bralaren.android.common.supportserviceclients

import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import okhttp3.ResponseBody
import timber.log.Timber
import java.io.IOException
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

abstract class ServiceCallback<T>(
    private val continuation: Continuation<T>
) : Callback {

    abstract fun responseObject(body: ResponseBody): T?

    sealed class ServiceCallbackError(s: String): Exception(s) {
        class SerializationError(s: String): ServiceCallbackError(s)
        class UnsuccessfulRequest(
            val statusCode: Int,
            message: String,
            val body: String?,
            val errorResponse: ErrorResponse?
        ): ServiceCallbackError(message)
        class EmptyResponse(s: String): ServiceCallbackError(s)
    }

    abstract fun serializationErrorMessage(response: Response): String

    override fun onFailure(call: Call, e: IOException) {
        continuation.resumeWithException(e)
    }

    override fun onResponse(call: Call, response: Response) {
        // use closes the body on every path, but only after string() or responseObject has read
        // it; the body itself may be null.
        response.body.use { body ->
            if (!response.isSuccessful) {
                // string() consumes the stream, so it is read once here and reused for both the
                // parse and the exception.
                val bodyString = try {
                    body?.string()
                } catch (e: IOException) {
                    return continuation.resumeWithException(e)
                }
                // Best-effort parse of the server's error payload; null if it isn't one
                val errorResponse = bodyString?.let {
                    try {
                        // Unknown keys are ignored and both fields default to null, so a body of
                        // {} decodes to ErrorResponse(null, null) instead of failing.
                        Json { ignoreUnknownKeys = true }.decodeFromString<ErrorResponse>(
                            bodyString
                        )
                    } catch (e: SerializationException) {
                        Timber.d("Failed to decode ErrorResponse: $bodyString")
                        null
                    }
                }
                val errorMsg = "Failed with status code ${response.code}"
                val exception = ServiceCallbackError.UnsuccessfulRequest(
                    response.code,
                    errorMsg,
                    bodyString,
                    errorResponse
                )
                continuation.resumeWithException(exception)
            } else {
                if (body != null) {
                    // Any exception thrown by responseObject is passed through to the caller
                    // unwrapped.
                    try {
                        val obj = responseObject(body)
                        if (obj != null)
                            continuation.resume(obj)
                        else {
                            // A null result is treated as a decoding failure.
                            continuation.resumeWithException(ServiceCallbackError.SerializationError(serializationErrorMessage(response)))
                        }
                    } catch (e: Exception) {
                        continuation.resumeWithException(e)
                    }
                } else {
                    // The response succeeded but carried no body.
                    continuation.resumeWithException(ServiceCallbackError.EmptyResponse("Empty body"))
                }
            }
        }
    }

    /**
     * Optional error payload that the server may return on failure.
     */
    @Serializable
    data class ErrorResponse(
        val error: String? = null,
        val detail: String? = null
    )

}
