/*
 * Gives the base receiver, which takes a String continuation and a handler, a way to read the URI
 * by decoding bundles through SingleAuthorizationResponse.
 */
package org.bralaren.android.common.interapp.singleauthorization

import android.os.Bundle
import android.os.Handler

import kotlin.coroutines.Continuation

import org.bralaren.android.common.interapp.BaseResponseReceiver

class SingleAuthorizationResponseReceiver(
    continuation: Continuation<String>,
    handler: Handler
): BaseResponseReceiver<String>(continuation, handler) {
    /**
     * A null bundle and a missing key both yield null.
     */
    override fun responseFromBundle(bundle: Bundle?): String? =
        bundle?.let { SingleAuthorizationResponse.fromBundle(it)?.authLaunchRequestUri }
}
