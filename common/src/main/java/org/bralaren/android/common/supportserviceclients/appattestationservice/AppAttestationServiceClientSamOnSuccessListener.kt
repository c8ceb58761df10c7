/*
 * Lets a Kotlin lambda be registered where a Play services OnSuccessListener is required; the
 * result, including null, is passed through unchanged.
 */
package org.bralaren.android.common.supportserviceclients.appattestationservice

import com.google.android.gms.tasks.OnSuccessListener

/** Adapts a Kotlin function to an [OnSuccessListener]. */
private class AppAttestationServiceClientSamOnSuccessListener(
    private val function: (Any?) -> Unit,
) : OnSuccessListener<Any?> {
    override fun onSuccess(result: Any?) {
        this.function(result)
    }
}
