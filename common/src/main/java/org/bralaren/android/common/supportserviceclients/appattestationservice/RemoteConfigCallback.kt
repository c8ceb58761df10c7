/*
 * Hands the raw response body text to the continuation as a String, with no parsing.
 */
package org.bralaren.android.common.supportserviceclients.appattestationservice

import okhttp3.Response
import okhttp3.ResponseBody
import org.bralaren.android.common.http.ServiceCallback
import kotlin.coroutines.Continuation

class RemoteConfigCallback(continuation: Continuation<String?>) :
    ServiceCallback<String>(continuation = continuation) {

    override fun responseObject(body: ResponseBody): String? {
        // string() reads and consumes the whole body, and callers receive the text unparsed.
        return body.string()
    }

    override fun serializationErrorMessage(response: Response): String {
        return "Could not serialize RemoteConfig response"
    }

}
