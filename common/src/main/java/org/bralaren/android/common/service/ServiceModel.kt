/*
 * Base for models running background work: each instance lazily builds one scope on the default
 * dispatcher with its own Job, closable to cancel that work.
 */
package org.bralaren.android.common.service

import java.io.Closeable
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel

abstract class ServiceModel {
    private var scope: CoroutineScope? = null
    // Lazily created and kept so that every caller shares the same scope
    val serviceModelScope: CoroutineScope
        get() {
            return scope ?: CloseableCoroutineScope(Dispatchers.Default + Job()).also { scope = it }
        }

    class CloseableCoroutineScope(
        context: CoroutineContext
    ) : Closeable, CoroutineScope {
        override val coroutineContext: CoroutineContext = context
        override fun close() {
            // Cancelling the context cancels its Job and so every coroutine started in this scope.
            coroutineContext.cancel()
        }
    }
}
