/*
 * Decodes a response body as JSON into a ReferrerInfo for the ServiceCallback base class, which
 * receives superContinuation.
 */
package org.bralaren.android.common.supportserviceclients.appattestationservice

import kotlin.coroutines.Continuation
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import okhttp3.Response
import okhttp3.ResponseBody
import org.bralaren.android.common.http.ServiceCallback

class DecryptReferrerInfoCallback(
    private val continuation: Continuation<*>,
    superContinuation: Continuation<ReferrerInfo>
) : ServiceCallback<ReferrerInfo>(superContinuation) {

    override fun responseObject(body: ResponseBody): ReferrerInfo? {
        // Built on each call; ignoreUnknownKeys skips response fields that ReferrerInfo lacks
        // instead of failing.
        val responseFormat = Json {
            ignoreUnknownKeys = true
        }
        // The nullable target type lets a JSON null body decode to null rather than throw.
        return responseFormat.decodeFromString<ReferrerInfo?>(body.string())
    }

    override fun serializationErrorMessage(response: Response): String {
        return "Could not serialize ReferrerInfo response"
    }
}
