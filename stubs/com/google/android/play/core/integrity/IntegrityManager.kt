/*
 * STAND-IN for Play Integrity's client (it needs the Play Store, which no machine here has); see
 * org.bralaren.android.stubs.playintegrity.PlayIntegrityStandIn.
 */
package com.google.android.play.core.integrity

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import org.bralaren.android.stubs.playintegrity.PlayIntegrityStandIn

class IntegrityManager internal constructor(private val context: Context) {

    /** Completes on another thread, as the Play service answers asynchronously. */
    fun requestIntegrityToken(request: IntegrityTokenRequest): Task<IntegrityTokenResponse> {
        val source = TaskCompletionSource<IntegrityTokenResponse>()
        Thread {
            try {
                val token = PlayIntegrityStandIn.issueToken(context, request.nonce, request.cloudProjectNumber)
                source.setResult(IntegrityTokenResponse(token))
            } catch (e: Exception) {
                source.setException(e)
            }
        }.start()
        return source.task
    }
}
