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
class VerifyCallback internal constructor(
    private val continuation: Continuation<*>,
    superContinuation:Continuation<Boolean>
):ServiceCallback<Boolean>(superContinuation) {

    /**
      * Decode the JSON in the HTTP body into a
      * [AppAttestationServiceClient.VerifyResponse] to extract the
      * [AppAttestationServiceClient.VerifyResponse.is_valid] field
      */
    override fun responseObject(
        body:ResponseBody
    ):Boolean? {

        val format = Json {

            // Skipping unknown keys means the response may carry fields beyond those declared in
            // VerifyResponse.
            ignoreUnknownKeys = true

        }

        // Only is_valid reaches the caller, and the rest of VerifyResponse is dropped. The body is
        // read once, and malformed JSON throws.
        return format.decodeFromString<AppAttestationServiceClient.VerifyResponse>(body.string()).is_valid

    }

    /**
      * Error message when the JSON decoding fails
      */
    override fun serializationErrorMessage(
        response: Response
    ):String {

        return "Could not serialize VerifyResponse"

    }

}
