/*
 * Decodes an app-info page from the attestation service into a PaginatedResponseBundle of
 * AppInfoEntry; the coroutine continuation is handed straight to ServiceCallback, and this class
 * only supplies the decoder and the failure message.
 */
package org.bralaren.android.common.supportserviceclients.appattestationservice

import kotlin.coroutines.Continuation
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer
import okhttp3.Response
import okhttp3.ResponseBody
import org.bralaren.android.common.http.ServiceCallback
import org.bralaren.android.common.supportserviceclients.PaginatedResponseBundle

class AppInfoEntryBundleCallback(continuation: Continuation<PaginatedResponseBundle<AppInfoEntry>>) :
    ServiceCallback<PaginatedResponseBundle<AppInfoEntry>>(continuation) {
    override fun serializationErrorMessage(response: Response): String {
        return "Could not serialize ProviderPaginatedResponseBundle"
    }

    /**
     * The return type is narrowed to the client's app-info bundle, which Kotlin override rules
     * require to be a PaginatedResponseBundle<AppInfoEntry>; the non-null serializer makes a JSON
     * null body throw rather than return null.
     */
    override fun responseObject(body: ResponseBody): AppAttestationServiceClient.AppInfoPaginatedResponseBundle? {
        val responseFormat = Json {
            ignoreUnknownKeys = true
        }
        return responseFormat.decodeFromString(
            responseFormat.serializersModule.serializer<AppAttestationServiceClient.AppInfoPaginatedResponseBundle>(),
            body.string()
        )
    }
}
