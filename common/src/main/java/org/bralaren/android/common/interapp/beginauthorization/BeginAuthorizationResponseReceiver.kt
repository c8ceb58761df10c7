/*
 * Plugs the begin-authorization answer into BaseResponseReceiver: a result bundle becomes the
 * launch request token string.
 */
package org.bralaren.android.common.interapp.beginauthorization

import android.os.Bundle
import android.os.Handler
import kotlin.coroutines.Continuation
import org.bralaren.android.common.interapp.BaseResponseReceiver

class BeginAuthorizationResponseReceiver(
    continuation: Continuation<String>,
    handler: Handler
) : BaseResponseReceiver<String>(continuation, handler) {

    override fun responseFromBundle(bundle: Bundle?): String? =
        bundle?.let { BeginAuthorizationResponse.fromBundle(it)?.authorizationLaunchRequestJWT }
}
