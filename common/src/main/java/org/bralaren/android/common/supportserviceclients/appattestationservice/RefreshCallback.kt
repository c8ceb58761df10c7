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
class RefreshCallback internal constructor(
    private val continuation: Continuation<*>,
    superContinuation: Continuation<AppAttestationServiceClient.APIAuthState>
):ServiceCallback<AppAttestationServiceClient.APIAuthState>(superContinuation) {

    /**
      * Decode the JSON in the HTTP body into an
      * [AppAttestationServiceClient.APIAuthState]
      */
    override fun responseObject(
        body:ResponseBody
    ): AppAttestationServiceClient.APIAuthState? {

        // Keys the refresh response adds beyond those of APIAuthState are skipped rather than
        // failing the decode.
        val format = Json {

            ignoreUnknownKeys = true

        }

        // string() reads the whole body once. APIAuthState is inferred from the return type, and
        // malformed JSON throws.
        return format.decodeFromString(body.string())

    }

    /**
      * Error message when the JSON decoding fails
      */
    override fun serializationErrorMessage(
        response: Response
    ): String {

        return "Could not serialize APIAuthState"

    }

}
