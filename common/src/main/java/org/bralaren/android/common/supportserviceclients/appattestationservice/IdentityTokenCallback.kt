/*
 * Pulls the identity token out of a JSON reply. The body decodes into IdentityTokenResponse and
 * only its identityToken is returned, so the continuation sees a plain String.
 */
package org.bralaren.android.common.supportserviceclients.appattestationservice

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import okhttp3.Response
import okhttp3.ResponseBody
import org.bralaren.android.common.http.ServiceCallback
import timber.log.Timber
import kotlin.coroutines.Continuation

class IdentityTokenCallback(continuation: Continuation<String?>) :
    ServiceCallback<String>(continuation = continuation) {

    override fun responseObject(body: ResponseBody): String {

        Timber.d("response success")

        val responseFormat = Json { ignoreUnknownKeys = true }
        // The target here is non-null, so a JSON null body throws rather than yielding null. Extra
        // keys in the reply are ignored.
        return responseFormat.decodeFromString<AppAttestationServiceClient.IdentityTokenResponse>(
            string = body.string()
        ).identityToken

    }

    override fun serializationErrorMessage(response: Response): String {
        Timber.d("Error ${response.message}")
        return "Could not serialize ContinueServiceAuthResponse"
    }
}
