/*
 * Decodes a single AppInfoEntry from a reply body for a suspended caller, using a looser JSON
 * parser than the attestation and referrer callbacks.
 */
package org.bralaren.android.common.supportserviceclients.appattestationservice

import kotlin.coroutines.Continuation
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import okhttp3.Response
import okhttp3.ResponseBody
import org.bralaren.android.common.http.ServiceCallback

class AppInfoEntryCallback (continuation: Continuation<AppInfoEntry?>,) : ServiceCallback<AppInfoEntry?>(continuation) {
    override fun responseObject(body: ResponseBody): AppInfoEntry? {
        val responseFormat = Json {
            ignoreUnknownKeys = true
            // Lenient mode also accepts non-strict JSON such as unquoted keys and string values,
            // on top of skipping unknown keys.
            isLenient = true
        }

        val responseText = body.string()
        return responseFormat.decodeFromString<AppInfoEntry?>(responseText)
    }

    override fun serializationErrorMessage(response: Response)
            = "Could not serialize AppInfoEntry"
}
