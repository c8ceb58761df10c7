/*
 * Errors raised when synchronized time is needed but not yet available.
 */
package org.bralaren.android.common.time

sealed class SynchronizedTimeError(message: String? = null) : Exception(message) {

    class SyncRequired(message: String? = null) : SynchronizedTimeError(message)

}
