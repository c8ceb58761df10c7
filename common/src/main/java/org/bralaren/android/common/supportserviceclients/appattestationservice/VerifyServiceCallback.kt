/*
 * Turns the body of a verify HTTP response into a Boolean for a suspended caller. The continuation
 * goes to ServiceCallback, and this subclass supplies the body decoding and the failure message.
 */
package org.bralaren.android.common.supportserviceclients.appattestationservice

import kotlin.coroutines.Continuation

import kotlinx.serialization.json.Json
import kotlinx.serialization.decodeFromString

import okhttp3.Response
import okhttp3.ResponseBody

import org.bralaren.android.common.http.ServiceCallback

internal class VerifyServiceCallback(
    continuation: Continuation<Boolean>
) : ServiceCallback<Boolean>(continuation){

    override fun serializationErrorMessage(response: Response): String =
        "Could not serialize VerifyResponse"

    /**
     * Unknown keys are ignored, so extra fields in the response don't break parsing; only is_valid
     * becomes the result.
     */
    override fun responseObject(body: ResponseBody): Boolean? =
        Json{ignoreUnknownKeys = true}
            .decodeFromString<AppAttestationServiceClient.VerifyResponse>(body.string())
            .is_valid
}
