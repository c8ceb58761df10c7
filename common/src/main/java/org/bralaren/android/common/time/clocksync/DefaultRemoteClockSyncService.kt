/*
 * Syncs the TrueTime clock against an NTP host on the IO dispatcher. It retries against the
 * primary host, then repeats the same retries against the fallback host if the primary never
 * yields a time. Config is fetched fresh on each sync. TrueTime state is global and cached in
 * shared preferences, so sync and needsSync both read the same clock state.
 */
package org.bralaren.android.common.time.clocksync

import android.content.Context

import com.instacart.library.truetime.TrueTime

import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import timber.log.Timber

/**
 * The default [RemoteClockSyncService] implementation uses the NTP protocol to interrogate time servers and cache
 * how different the device's clock is compared to a what should've been the real time.
 */
class DefaultRemoteClockSyncService(
    private val context: Context,
    private val configProvider: ConfigProvider
): RemoteClockSyncService {

    data class Config(
        val numberRetries: Int,
        val ntpServerHost: String,
        val fallbackNtpServerHost: String,
        val timeoutMillis: Int
    )

    interface ConfigProvider {
        suspend fun getConfig(): Config
    }

    override suspend fun sync(): Date? = withContext(Dispatchers.IO) {
        val config = configProvider.getConfig()

        val successful = syncTrueTime(
            config.numberRetries,
            context = context,
            config.timeoutMillis,
            config.ntpServerHost
        )

        // The fallback's boolean result is ignored; the final TrueTime.now() check below decides
        // what sync returns.
        if (!successful) {
            syncTrueTime(
                config.numberRetries,
                context = context,
                config.timeoutMillis,
                config.fallbackNtpServerHost
            )
        }

        // Do not rely on the outcome to indicate a successful sync, check manually.
        try {
            TrueTime.now()
        } catch (t: Throwable) {
            null
        }
    }

    /**
     * Reports that a sync is needed when TrueTime is uninitialized, has no time, or throws while
     * being queried.
     */
    override fun needsSync() = try {
        !TrueTime.isInitialized() || TrueTime.now() == null
    } catch (t: Throwable) {
        Timber.w(t, "Exception calling TrueTime")
        true
    }

    private suspend fun syncTrueTime(
        numberOfRetries: Int,
        context: Context,
        timeOutMillis: Int,
        ntpServerPool: String
    ) = withContext(Dispatchers.IO) {
        var attempt = 1

        do {
            try {
                TrueTime.build()
                    .withNtpHost(ntpServerPool)
                    .withConnectionTimeout(timeOutMillis)
                    .withSharedPreferencesCache(context)
                    .initialize()

                // Initialization alone is not counted as success; only a non-null time ends the
                // loop early with true.
                if (TrueTime.now() != null) {
                    Timber.d("Synced clock at ${TrueTime.now()}")
                    return@withContext true
                }
            } catch (t: Throwable) {
                // Nothing to do, try again immediately.
                Timber.d(t, "Exception initializing TrueTime. Device time: ${Date()}")
            }
            // attempt starts at 1 and the loop stops once it passes numberOfRetries. For example,
            // numberRetries 3 gives three tries, and 1, 0 or negative values still give exactly one.
            attempt++
        } while (attempt <= numberOfRetries)

        return@withContext false
    }

}
