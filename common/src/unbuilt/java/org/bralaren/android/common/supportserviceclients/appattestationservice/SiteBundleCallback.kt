/*
 * Decodes a site-directory page from the attestation service into a PaginatedResponseBundle of
 * SiteDirectoryEntry for the continuation that is given to ServiceCallback.
 */
package org.bralaren.android.common.supportserviceclients.appattestationservice

import kotlin.coroutines.Continuation
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer
import okhttp3.Response
import okhttp3.ResponseBody
import org.bralaren.android.common.http.ServiceCallback
import org.bralaren.android.common.supportserviceclients.PaginatedResponseBundle

class SiteBundleCallback(continuation: Continuation<PaginatedResponseBundle<SiteDirectoryEntry>>) :
    ServiceCallback<PaginatedResponseBundle<SiteDirectoryEntry>>(continuation) {
    override fun serializationErrorMessage(response: Response): String {
        return "Could not serialize SitePaginatedResponseBundle"
    }

    /**
     * body.string() reads the whole body into memory at once, and an OkHttp body can be consumed
     * only once, so this must be its sole reader.
     */
    override fun responseObject(body: ResponseBody): AppAttestationServiceClient.SitePaginatedResponseBundle? {
        val responseFormat = Json {
            ignoreUnknownKeys = true
        }
        // With the nullable serializer, a JSON null body yields null; with ignoreUnknownKeys,
        // extra keys are skipped.
        return responseFormat.decodeFromString(
            responseFormat.serializersModule.serializer<AppAttestationServiceClient.SitePaginatedResponseBundle?>(),
            body.string()
        )
    }
}
