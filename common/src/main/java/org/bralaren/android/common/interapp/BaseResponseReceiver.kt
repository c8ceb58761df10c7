/*
 * The ResultReceiver put in each request's intent. The answering app sends RESULT_CODE_OK with the
 * response's bundle, which resumes the waiting coroutine with responseFromBundle's value, or another
 * code with an InterappErrorResponse's bundle, which resumes it with that exception.
 */
package org.bralaren.android.common.interapp

import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

abstract class BaseResponseReceiver<T>(
    private val continuation: Continuation<T>,
    handler: Handler,
) : ResultReceiver(handler) {

    /**
     * Reads the response from the bundle sent with RESULT_CODE_OK; null means the bundle holds
     * none, which resumes the caller with MalformedResponse.
     */
    abstract fun responseFromBundle(bundle: Bundle?): T?

    override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
        if (resultCode == InterappResultCode.RESULT_CODE_OK.resultCode) {
            // A BadRequest from reading the bundle goes to the caller, not to the handler's thread.
            val response = try {
                responseFromBundle(resultData)
            } catch (e: InterappException) {
                return continuation.resumeWithException(e)
            }
            if (response != null) {
                continuation.resume(response)
            } else {
                continuation.resumeWithException(InterappException.MalformedResponse("No response in result"))
            }
            return
        }
        // An error result without a readable InterappErrorResponse still fails the caller.
        val exception = resultData?.let { InterappErrorResponse.fromBundle(it)?.exception }
            ?: InterappException.OtherError("Error result code $resultCode")
        continuation.resumeWithException(exception)
    }
}
