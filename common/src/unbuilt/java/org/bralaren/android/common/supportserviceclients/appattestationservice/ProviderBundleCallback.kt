/*
 * Decodes an HTTP response body as JSON into a paginated bundle of provider directory entries. The
 * callback passes the super continuation to its ServiceCallback base and overrides two of its
 * hooks: one returns a fixed error message, and the other produces the decoded object.
 */
package org.bralaren.android.common.supportserviceclients.appattestationservice

import kotlin.coroutines.Continuation
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import okhttp3.Response
import okhttp3.ResponseBody
import org.bralaren.android.common.supportserviceclients.PaginatedResponseBundle
import org.bralaren.android.common.supportserviceclients.ServiceCallback
import org.bralaren.android.common.supportserviceclients.appattestationservice.AppAttestationServiceClient.ProviderPaginatedResponseBundle

class ProviderBundleCallback(_cont: Continuation<*>,
                             superContinuation: Continuation<*>)
    : ServiceCallback<PaginatedResponseBundle<ProviderDirectoryEntry>>(
        superContinuation)
{
    /**
     * The message is the same for every response, because the response argument is never read.
     */
    override fun serializationErrorMessage(response: Response): String {
        return "Could not serialize ProviderPaginatedResponseBundle"
    }

    override fun responseObject(body: ResponseBody): ProviderPaginatedResponseBundle? {
        // Unknown JSON keys are skipped instead of failing the decode, but malformed JSON still
        // throws rather than returning null. body.string() reads the whole body at once.
        return Json { ignoreUnknownKeys = true }.decodeFromString<ProviderPaginatedResponseBundle>(
            body.string()
        )
    }
}
