/*
 * Decodes a referrer-info reply body into a ReferrerInfo for a suspended caller, passing its
 * continuation to the ServiceCallback base.
 */
package org.bralaren.android.common.supportserviceclients.appattestationservice

import kotlin.coroutines.Continuation
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import okhttp3.Response
import okhttp3.ResponseBody
import org.bralaren.android.common.http.ServiceCallback

class ReferrerInfoCallback(continuation: Continuation<ReferrerInfo?>,) : ServiceCallback<ReferrerInfo?>(continuation) {
    override fun responseObject(body: ResponseBody): ReferrerInfo? {
        // Reply fields that ReferrerInfo does not declare are skipped rather than failing the
        // decode.
        val responseFormat = Json { ignoreUnknownKeys = true }
        val responseText = body.string()
        // A body holding JSON null decodes to null.
        return responseFormat.decodeFromString(responseText)
    }

    override fun serializationErrorMessage(response: Response)
            = "Could not serialize ReferrerInfo response"
}
