/*
 * Plugs the nonce answer into BaseResponseReceiver: a result bundle becomes the nonce JWT string.
 */
package org.bralaren.android.common.interapp.nonce

import android.os.Bundle
import android.os.Handler
import kotlin.coroutines.Continuation
import org.bralaren.android.common.interapp.BaseResponseReceiver

class NonceJWTResponseReceiver(
    continuation: Continuation<String>,
    handler: Handler
) : BaseResponseReceiver<String>(continuation, handler) {

    override fun responseFromBundle(bundle: Bundle?): String? =
        bundle?.let { NonceJWTResponse.fromBundle(it)?.nonceJWT }
}
