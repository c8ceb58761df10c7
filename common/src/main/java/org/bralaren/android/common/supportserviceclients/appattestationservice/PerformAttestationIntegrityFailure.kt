/*
 * Failure listener that resumes the suspended coroutine with Result.failure, so the exception
 * passed to onFailure is thrown at the suspension point.
 */
package org.bralaren.android.common.supportserviceclients.appattestationservice

import com.google.android.gms.tasks.OnFailureListener
import com.google.android.play.core.integrity.IntegrityTokenResponse

import kotlin.Result
import kotlin.coroutines.Continuation

import timber.log.Timber

internal class PerformAttestationIntegrityFailure(
    private val continuation: Continuation<IntegrityTokenResponse>,
) : OnFailureListener {
    override fun onFailure(exception: Exception) {
        // Only fixed text is logged; the exception reaches the caller through the continuation
        // instead.
        Timber.d("Failure")
        continuation.resumeWith(Result.failure(exception))
    }
}
