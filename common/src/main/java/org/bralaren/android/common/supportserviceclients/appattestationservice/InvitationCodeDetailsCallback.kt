/*
 * Decodes an invitation code detail response body into an InvitationCodeDetailResponse for the
 * coroutine that ServiceCallback resumes.
 */
package org.bralaren.android.common.supportserviceclients.appattestationservice

import kotlin.coroutines.Continuation
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import okhttp3.Response
import okhttp3.ResponseBody
import org.bralaren.android.common.http.ServiceCallback

/** Callback for invitation code detail requests. */
internal class InvitationCodeDetailsCallback(
    private val continuation: Continuation<InvitationCodeDetailResponse>,
    superContinuation: Continuation<InvitationCodeDetailResponse>,
    ) : ServiceCallback<InvitationCodeDetailResponse>(superContinuation) {

    override fun serializationErrorMessage(response: Response): String =
        "Could not serialize RemoteConfig response"

    override fun responseObject(body: ResponseBody): InvitationCodeDetailResponse? {
        // Built on each call; InvitationCodeJsonFormat turns on ignoreUnknownKeys, so fields that
        // InvitationCodeDetailResponse lacks are dropped instead of raising an error.
        val responseFormat = Json {
            InvitationCodeJsonFormat(this)
        }
        // body.string() reads the whole body in one go, and the nullable type lets a JSON null
        // literal decode to null.
        return responseFormat.decodeFromString<InvitationCodeDetailResponse?>(body.string())
    }
}
