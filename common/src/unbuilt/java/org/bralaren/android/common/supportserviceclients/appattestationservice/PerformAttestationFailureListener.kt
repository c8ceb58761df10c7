/*
 * Bridges a failed SafetyNet attestation task to a suspended coroutine.
 */
package org.bralaren.android.common.supportserviceclients.appattestationservice

import com.google.android.gms.safetynet.SafetyNetApi
import com.google.android.gms.tasks.OnFailureListener
import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException

internal class PerformAttestationFailureListener(
    private val continuation:Continuation<SafetyNetApi.AttestationResponse>
):OnFailureListener {

    override fun onFailure(
        exception: Exception
    ) {

        // Resuming with the exception makes the suspended caller throw it where it awaited the
        // attestation response.
        continuation.resumeWithException(exception)

    }

}
