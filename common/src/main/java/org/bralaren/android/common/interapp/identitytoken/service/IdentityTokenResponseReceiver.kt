/*
 * Turns the Bundle sent back to a result receiver into the token string for the suspended caller.
 * The continuation and handler are passed on to the base class.
 */
package org.bralaren.android.common.interapp.identitytoken.service

import android.os.Bundle
import android.os.Handler
import kotlin.coroutines.Continuation
import org.bralaren.android.common.interapp.BaseResponseReceiver

class IdentityTokenResponseReceiver(
    continuation: Continuation<String?>,
    handler: Handler
) : BaseResponseReceiver<String?>(continuation, handler) {
    override fun responseFromBundle(bundle: Bundle?): String? {
        // Yields null when the bundle is null or lacks the token key.
        return bundle?.let {
            IdentityTokenResponse.fromBundle(it)?.identityToken
        }
    }
}
