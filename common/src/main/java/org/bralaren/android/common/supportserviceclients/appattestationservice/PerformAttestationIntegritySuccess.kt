/*
 * Success listener that resumes a suspended coroutine with the integrity token response it
 * receives, turning a callback result into a suspend function's return value.
 */
package org.bralaren.android.common.supportserviceclients.appattestationservice

import com.google.android.play.core.integrity.IntegrityTokenResponse

import kotlin.Result
import kotlin.coroutines.Continuation

import timber.log.Timber

internal class PerformAttestationIntegritySuccess(
    private val continuation: Continuation<IntegrityTokenResponse>,
) : Function1<IntegrityTokenResponse, Unit> {
    override fun invoke(response: IntegrityTokenResponse) {
        Timber.d("Success")
        // A continuation may be resumed only once; a second resume throws IllegalStateException.
        continuation.resumeWith(Result.success(response))
    }
}
