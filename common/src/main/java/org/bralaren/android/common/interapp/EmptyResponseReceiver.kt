/*
 * Response receiver for requests whose answer carries no payload: RESULT_CODE_OK resumes the caller
 * with Unit, and errors arrive as with any BaseResponseReceiver.
 */
package org.bralaren.android.common.interapp

import android.os.Bundle
import android.os.Handler
import kotlin.coroutines.Continuation

class EmptyResponseReceiver(
    continuation: Continuation<Unit>,
    handler: Handler,
) : BaseResponseReceiver<Unit>(continuation, handler) {
    override fun responseFromBundle(bundle: Bundle?) = Unit
}
