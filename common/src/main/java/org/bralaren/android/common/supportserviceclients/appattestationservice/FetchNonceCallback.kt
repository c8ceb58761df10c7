/*
 * Turns the body of a nonce HTTP response into a FetchNonceResponse for the coroutine that
 * ServiceCallback resumes, decoding with a Json instance that NonceResponseJsonFormat configures.
 */
package org.bralaren.android.common.supportserviceclients.appattestationservice

import kotlin.coroutines.Continuation
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import okhttp3.Response
import okhttp3.ResponseBody
import org.bralaren.android.common.http.ServiceCallback

/** Callback for nonce requests. */
internal class FetchNonceCallback(
    private val continuation: Continuation<AppAttestationServiceClient.FetchNonceResponse>,
    superContinuation: Continuation<AppAttestationServiceClient.FetchNonceResponse>,
) : ServiceCallback<AppAttestationServiceClient.FetchNonceResponse>(superContinuation) {

    override fun serializationErrorMessage(response: Response): String =
        "Could not serialize FetchNonceResponse"

    override fun responseObject(body: ResponseBody): AppAttestationServiceClient.FetchNonceResponse? {
        // A new Json instance is built on each call, and NonceResponseJsonFormat makes it skip
        // keys that the response type does not declare, so extra server fields do not fail
        // decoding.
        val responseFormat = Json {
            NonceResponseJsonFormat(this)
        }
        return responseFormat.decodeFromString<AppAttestationServiceClient.FetchNonceResponse?>(body.string())
    }
}
