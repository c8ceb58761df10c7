/*
 * Decodes a JSON response body into FetchNonceResponse for the continuation given to
 * ServiceCallback, with a fixed message for failures.
 */
package org.bralaren.android.common.supportserviceclients.appattestationservice

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import okhttp3.Response
import okhttp3.ResponseBody
import org.bralaren.android.common.http.ServiceCallback
import kotlin.coroutines.Continuation

class NonceCallback(continuation: Continuation<AppAttestationServiceClient.FetchNonceResponse?>) :
    ServiceCallback<AppAttestationServiceClient.FetchNonceResponse>(continuation = continuation) {

    override fun responseObject(body: ResponseBody): AppAttestationServiceClient.FetchNonceResponse? {

        // Unknown keys in the reply are skipped, so extra server fields do not break decoding.
        val responseFormat = Json { ignoreUnknownKeys = true }

        // The nullable target turns a bare JSON null into null, while malformed JSON throws.
        return responseFormat.decodeFromString<AppAttestationServiceClient.FetchNonceResponse?>(
            string = body.string()
        )
    }

    override fun serializationErrorMessage(response: Response): String {
        return "Could not serialize FetchNonceResponse"
    }
}
