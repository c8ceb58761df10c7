/*
 * Decodes an HTTP response body into APIAuthState for the refresh coroutine, supplying the two
 * overrides ServiceCallback declares: one turns a body into the result and one gives the
 * serialization failure text.
 */
package org.bralaren.android.common.supportserviceclients.appattestationservice

import kotlin.coroutines.Continuation

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

import okhttp3.Response
import okhttp3.ResponseBody

import org.bralaren.android.common.http.ServiceCallback

/**
 * Tells the refresh coroutine how to convert
 * the response body to the object that is returned from
 * the coroutine, then returns it
 */
internal class RefreshServiceCallback(
    responseCoroutine: Continuation<AppAttestationServiceClient.APIAuthState>
) : ServiceCallback<AppAttestationServiceClient.APIAuthState>(responseCoroutine) {
    /**
     * Reads the whole body as a string and decodes it. Because the target type is nullable, a JSON
     * null body yields null rather than an error.
     */
    override fun responseObject(body: ResponseBody): AppAttestationServiceClient.APIAuthState? {
        // A new Json instance is built on every call, and unknown server fields are ignored.
        val responseFormat = Json {
            this.ignoreUnknownKeys = true
        }
        return responseFormat.decodeFromString<AppAttestationServiceClient.APIAuthState?>(body.string())
    }

    /**
     * Returns the same text for every response; the response itself is not inspected.
     */
    override fun serializationErrorMessage(response: Response): String {
        return "Could not serialize APIAuthState"
    }
}
