/*
 * Plugs the data query response into BaseResponseReceiver by turning a result bundle into the
 * response JWT string; a null bundle and a bundle without that key both give null.
 */
package org.bralaren.android.common.interapp.dataquery.response

import android.os.Bundle
import android.os.Handler
import kotlin.coroutines.Continuation
import org.bralaren.android.common.interapp.BaseResponseReceiver

class DataQueryResponseReceiver(continuation: Continuation<String?>, handler: Handler) : BaseResponseReceiver<String?>(continuation, handler) {

    override fun responseFromBundle(bundle: Bundle?): String? {
        return bundle?.let {
            DataQueryResponse.fromBundle(it)?.dataQueryResponseUriJWT
        }
    }
}
