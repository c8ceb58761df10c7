/*
 * Holds one process-wide TimeProvider and exposes its current time. configureWith must be called
 * first: until then, now() returns null and forcedNow() throws SyncRequired.
 */
package org.bralaren.android.common.time

import java.util.Date

import org.bralaren.android.common.time.provider.TimeProvider

class SynchronizedTime {

    companion object {

        private var instance: TimeProvider? = null

        fun configureWith(timeProvider: TimeProvider) {
            instance = timeProvider
        }

        /**
         * Any exception from the provider is swallowed and reported as null, the same as when no
         * provider is configured.
         */
        fun now(): Date? =
            try {
                instance?.now()
            } catch (t: Throwable) {
                null
            }

        /**
         * Returns the currently synchronized timestamp or throws [SynchronizedTimeError.SyncRequired] when no
         * synchronized time is available.
         */
        @Throws(SynchronizedTimeError::class)
        fun forcedNow(): Date = now() ?: throw SynchronizedTimeError.SyncRequired()

    }

}
