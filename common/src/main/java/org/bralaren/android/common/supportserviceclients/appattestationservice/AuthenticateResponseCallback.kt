/*
 * Decodes the attestation service's authentication reply into the client's APIAuthState, which
 * goes to the coroutine continuation handed to ServiceCallback.
 */
package org.bralaren.android.common.supportserviceclients.appattestationservice

import kotlin.coroutines.Continuation
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer
import okhttp3.Response
import okhttp3.ResponseBody
import org.bralaren.android.common.http.ServiceCallback

class AuthenticateResponseCallback(continuation: Continuation<AppAttestationServiceClient.APIAuthState>) :
    ServiceCallback<AppAttestationServiceClient.APIAuthState>(continuation) {
    override fun serializationErrorMessage(response: Response): String {
        return "Could not serialize AuthenticationResponse"
    }

    /**
     * Unlike the bundle callbacks, this one yields APIAuthState itself, not a page; the nullable
     * serializer returns null for a JSON null body, and keys that APIAuthState lacks are skipped.
     */
    override fun responseObject(body: ResponseBody): AppAttestationServiceClient.APIAuthState? {
        val responseFormat = Json {
            ignoreUnknownKeys = true
        }
        return responseFormat.decodeFromString(
            responseFormat.serializersModule.serializer<AppAttestationServiceClient.APIAuthState?>(),
            body.string()
        )
    }
}
