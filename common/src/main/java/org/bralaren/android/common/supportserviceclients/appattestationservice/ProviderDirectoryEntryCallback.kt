/*
 * Reads a response body as text, logs it, and decodes it as JSON into a ProviderDirectoryEntry for
 * the continuation given to ServiceCallback; a fixed message covers failures.
 */
package org.bralaren.android.common.supportserviceclients.appattestationservice

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import okhttp3.Response
import okhttp3.ResponseBody
import org.bralaren.android.common.http.ServiceCallback
import timber.log.Timber
import kotlin.coroutines.Continuation

class ProviderDirectoryEntryCallback(continuation: Continuation<ProviderDirectoryEntry?>) :
    ServiceCallback<ProviderDirectoryEntry>(continuation = continuation) {

    override fun responseObject(body: ResponseBody): ProviderDirectoryEntry? {

        // string() reads the whole body once, so the logging and the decoding below share this one
        // copy.
        val responseString = body.string()

        Timber.d("fetchDataProvider responseObject $responseString")
        val format = Json { ignoreUnknownKeys = true }
        // The nullable target lets a bare JSON null decode to null, and unknown keys are skipped
        // rather than making decoding throw.
        return format.decodeFromString<ProviderDirectoryEntry?>(string = responseString)

    }

    override fun serializationErrorMessage(response: Response): String {
        Timber.d("FetchDataProvider Err $response")
        return "Could not serialize ProviderPaginatedResponseBundle"
    }
}
