/*
 * Turns an OkHttp asynchronous callback into the result of a suspended coroutine by resuming the
 * given continuation once on each path through the callback. Transport failures resume with the
 * IOException itself. A non-2xx status, a null body or a null parsed object each resume with a
 * ServiceCallbackError subtype. Otherwise the object built by the subclass is returned. Subclasses
 * supply the parsing and the serialization error text, and may override the message used for a bad
 * status.
 */
package org.bralaren.android.common.http

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import okhttp3.ResponseBody
import timber.log.Timber
import java.io.IOException

/**
 * The timestamp defaults to construction time, so the logged response time runs from creating the
 * callback to onResponse.
 */
abstract class ServiceCallback<T>(
    private val continuation: Continuation<T>,
    private val timestamp: Long = System.currentTimeMillis(),
) : Callback {
    /**
     * Returning null makes onResponse fail with SerializationError. Any exception thrown here is
     * passed to the continuation unchanged.
     */
    abstract fun responseObject(body: ResponseBody): T?
    abstract fun serializationErrorMessage(response: Response): String

    open fun unsuccessfulRequestMessage(response: Response): String {
        return "Failed with status code ${response.code}"
    }

    override fun onFailure(call: Call, e: IOException) {
        continuation.resumeWithException(e)
    }

    @OptIn(ExperimentalSerializationApi::class)
    override fun onResponse(call: Call, response: Response) {
        val url = call.request().url
        val endTimeMillis = System.currentTimeMillis()
        Timber.d("URL response time: ${(endTimeMillis - timestamp).toString()} $url")
        if (!response.isSuccessful) {
            // The body is read once into a string so it can be logged, decoded and attached to the
            // error.
            val bodyString = try {
                response.body?.string()
            } catch (e: IOException) {
                return continuation.resumeWithException(e)
            }
            Timber.d("response $bodyString $url")
            val errorResponse = bodyString?.let {
                try {
                    // Unknown keys are ignored and both fields default to null, so {"code":5}
                    // decodes to ErrorResponse(null, null).
                    Json { ignoreUnknownKeys = true }.decodeFromString<ErrorResponse>(
                        it
                    )
                } catch (e: SerializationException) {
                    // Not a JSON error response format
                    Timber.d("Failed to decode ErrorResponse: $bodyString $url")
                    null
                }
            }
            Timber.d("Unsuccessful Response ${response.code} $url $bodyString")
            // errorResponse is null when there was no body or the body was not a JSON object.
            continuation.resumeWithException(
                ServiceCallbackError.UnsuccessfulRequest(
                    statusCode = response.code,
                    responseBody = bodyString,
                    message = unsuccessfulRequestMessage(response),
                    errorResponse = errorResponse
                )
            )
            return
        }

        val responseBody = response.body
        if (responseBody == null) {
            continuation.resumeWithException(
                ServiceCallbackError.EmptyResponse("Empty body")
            )
            return
        }

        try {
            val responseObject = responseObject(responseBody)
            if (responseObject == null) {
                continuation.resumeWithException(
                    ServiceCallbackError.SerializationError(
                        serializationErrorMessage(
                            response
                        )
                    )
                )
                return
            }
            continuation.resume(responseObject)
        } catch (e: Exception) {
            // This also catches exceptions from serializationErrorMessage, because it is called
            // inside the try.
            Timber.d(e, "Resume error")
            continuation.resumeWithException(e)
        }
    }

    /**
     * Callers can match on these subtypes to tell bad status codes, missing bodies and unparsed
     * bodies apart.
     */
    sealed class ServiceCallbackError(message: String?) : Exception(message) {
        class UnsuccessfulRequest(
            val statusCode: Int,
            val responseBody: String?,
            message: String,
            val errorResponse: ErrorResponse? = null
        ) : ServiceCallbackError(message)

        class EmptyResponse(message: String) : ServiceCallbackError(message)
        class SerializationError(message: String) : ServiceCallbackError(message)
    }

    @Serializable
    data class ErrorResponse(
        val error: String? = null,
        val detail: String? = null,
    )
}
