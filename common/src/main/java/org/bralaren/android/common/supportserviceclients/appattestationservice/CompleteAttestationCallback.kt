/*
 * Decodes the body of a complete-attestation reply into a CompleteAttestationResponse for a
 * suspended caller, whose continuation is handed to the ServiceCallback base.
 */
package org.bralaren.android.common.supportserviceclients.appattestationservice

import kotlin.coroutines.Continuation
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import okhttp3.Response
import okhttp3.ResponseBody
import org.bralaren.android.common.http.ServiceCallback
import timber.log.Timber

class CompleteAttestationCallback(continuation: Continuation<AppAttestationServiceClient.CompleteAttestationResponse?>) :
    ServiceCallback<AppAttestationServiceClient.CompleteAttestationResponse>(continuation) {

    override fun responseObject(body: ResponseBody): AppAttestationServiceClient.CompleteAttestationResponse? {
        val responseFormat = Json { ignoreUnknownKeys = true }
        // string() reads the whole body at once, and an OkHttp body can be read only once, so the
        // same text is both logged and decoded.
        val integrityResponse = body.string()
        Timber.d("Integrity Response $integrityResponse")

        // Decoding as a nullable type makes a JSON null body return null instead of throwing.
        return responseFormat.decodeFromString<AppAttestationServiceClient.CompleteAttestationResponse?>(integrityResponse)
    }

    override fun serializationErrorMessage(response: Response)
            = "Could not serialize CompleteAttestationResponse"
}
