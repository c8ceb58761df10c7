/*
 * Decodes a vaccine list page from the attestation service into a PaginatedResponseBundle of
 * VaccineEntry for the continuation that is given to ServiceCallback.
 */
package org.bralaren.android.common.supportserviceclients.appattestationservice

import kotlin.coroutines.Continuation
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer
import okhttp3.Response
import okhttp3.ResponseBody
import org.bralaren.android.common.http.ServiceCallback
import org.bralaren.android.common.supportserviceclients.PaginatedResponseBundle

class VaccineBundleCallback(continuation: Continuation<PaginatedResponseBundle<VaccineEntry>>) :
    ServiceCallback<PaginatedResponseBundle<VaccineEntry>>(continuation) {
    /**
     * The message is fixed and ignores the response passed in.
     */
    override fun serializationErrorMessage(response: Response): String {
        return "Could not serialize VaccinePaginatedResponseBundle"
    }

    /**
     * Unlike the issuer and site callbacks, this one uses a non-null serializer, so a JSON null
     * body throws instead of returning null; unknown keys are still ignored.
     */
    override fun responseObject(body: ResponseBody): AppAttestationServiceClient.VaccinePaginatedResponseBundle? {
        val responseFormat = Json {
            ignoreUnknownKeys = true
        }
        return responseFormat.decodeFromString(
            responseFormat.serializersModule.serializer<AppAttestationServiceClient.VaccinePaginatedResponseBundle>(),
            body.string()
        )
    }
}
