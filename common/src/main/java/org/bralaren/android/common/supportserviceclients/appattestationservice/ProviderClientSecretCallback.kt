/*
 * Decodes a JSON response body into a DataProviderClientSecret for the continuation given to
 * ServiceCallback, with a fixed message for failures.
 */
package org.bralaren.android.common.supportserviceclients.appattestationservice

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import okhttp3.Response
import okhttp3.ResponseBody
import org.bralaren.android.common.http.ServiceCallback
import kotlin.coroutines.Continuation

class ProviderClientSecretCallback(continuation: Continuation<DataProviderClientSecret?>) :
    ServiceCallback<DataProviderClientSecret>(continuation = continuation) {

    override fun responseObject(body: ResponseBody): DataProviderClientSecret? {
        // Keys that DataProviderClientSecret does not declare are skipped instead of making
        // decoding throw.
        val format = Json { ignoreUnknownKeys = true }

        val responseString = body.string()

        // The nullable target lets a bare JSON null come back as null, while malformed text
        // throws.
        return format.decodeFromString<DataProviderClientSecret?>(string = responseString)
    }

    override fun serializationErrorMessage(response: Response): String {
        return "Could not serialize ProviderClientSecret"
    }

}
