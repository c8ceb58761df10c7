/*
 * Decodes an issuer-directory page from the attestation service into a PaginatedResponseBundle of
 * IssuerDirectoryEntry for the continuation that is given to ServiceCallback.
 */
package org.bralaren.android.common.supportserviceclients.appattestationservice

import kotlin.coroutines.Continuation
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer
import okhttp3.Response
import okhttp3.ResponseBody
import org.bralaren.android.common.http.ServiceCallback
import org.bralaren.android.common.supportserviceclients.PaginatedResponseBundle

class IssuerBundleCallback(continuation: Continuation<PaginatedResponseBundle<IssuerDirectoryEntry>>) :
    ServiceCallback<PaginatedResponseBundle<IssuerDirectoryEntry>>(continuation) {
    override fun serializationErrorMessage(response: Response): String {
        return "Could not serialize IssuerPaginatedResponseBundle"
    }

    override fun responseObject(body: ResponseBody): AppAttestationServiceClient.IssuerPaginatedResponseBundle? {
        // A new Json is built on every call; ignoreUnknownKeys skips response fields the class
        // lacks, but missing required fields or malformed JSON still throw.
        val responseFormat = Json {
            ignoreUnknownKeys = true
        }
        // The nullable serializer lets a body that is a literal JSON null decode to null instead
        // of failing.
        return responseFormat.decodeFromString(
            responseFormat.serializersModule.serializer<AppAttestationServiceClient.IssuerPaginatedResponseBundle?>(),
            body.string()
        )
    }
}
