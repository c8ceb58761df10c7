/*
 * Bridges a successful SafetyNet attestation task to a suspended coroutine by resuming it with the
 * delivered response.
 */
package org.bralaren.android.common.supportserviceclients.appattestationservice

import com.google.android.gms.safetynet.SafetyNetApi
import com.google.android.gms.tasks.OnSuccessListener
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class PerformAttestationSuccessListener<TResult>(
    private val continuation:Continuation<SafetyNetApi.AttestationResponse>
):OnSuccessListener<SafetyNetApi.AttestationResponse> {

    /**
     * A null response resumes the caller with null rather than an error, so the awaiting code must
     * handle null itself.
     */
    override fun onSuccess(
        attestationResponse: SafetyNetApi.AttestationResponse?
    ) {

        // The response is handed on unchecked, as delivered by the task
        @Suppress("UNCHECKED_CAST")
        (continuation as Continuation<SafetyNetApi.AttestationResponse?>).resume(
            attestationResponse
        )

    }

}
