package org.bralaren.android.common.supportserviceclients.appattestationservice

import kotlin.coroutines.Continuation
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import okhttp3.Response
import okhttp3.ResponseBody
import org.bralaren.android.common.http.ServiceCallback

/**
  * Deserialize the JSON response body into an object
  *
  * @property continuation continuation captured by the callback
  * @param superContinuation continuation passed on to [ServiceCallback]
  */
class FetchSiteCallback internal constructor(
    private val continuation:Continuation<*>,
    superContinuation:Continuation<SiteDirectoryEntry>
):ServiceCallback<SiteDirectoryEntry>(superContinuation) {

    /**
      * Decode the JSON in the HTTP body into a
      * [SiteDirectoryEntry]
      */
    override fun responseObject(body:ResponseBody):SiteDirectoryEntry? {
        // Keys the service adds beyond those of SiteDirectoryEntry are skipped rather than failing
        // the decode.
        val format = Json {
            ignoreUnknownKeys = true
        }

        // string() reads the whole body once. The target type comes from the return type, and
        // malformed JSON throws.
        return format.decodeFromString(body.string())
    }

    /**
      * Error message when the JSON decoding fails
      */
    override fun serializationErrorMessage(
        response:Response
    ):String {
        return "Could not serialize ProviderPaginatedResponseBundle"
    }


}
