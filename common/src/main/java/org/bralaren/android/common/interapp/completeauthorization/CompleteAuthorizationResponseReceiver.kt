/*
 * Adapts BaseResponseReceiver to complete-authorization replies by supplying how a result Bundle
 * becomes a CompleteAuthorizationResponse.
 */
package org.bralaren.android.common.interapp.completeauthorization

import android.os.Bundle
import android.os.Handler
import kotlin.coroutines.Continuation
import org.bralaren.android.common.interapp.BaseResponseReceiver

class CompleteAuthorizationResponseReceiver(
    continuation: Continuation<CompleteAuthorizationResponse>,
    handler: Handler
): BaseResponseReceiver<CompleteAuthorizationResponse>(continuation, handler) {

    override fun responseFromBundle(bundle: Bundle?): CompleteAuthorizationResponse? {
        // A null bundle yields null rather than an exception, and any other bundle is parsed by
        // CompleteAuthorizationResponse.fromBundle.
        return bundle?.let { CompleteAuthorizationResponse.fromBundle(it) }
    }

}
