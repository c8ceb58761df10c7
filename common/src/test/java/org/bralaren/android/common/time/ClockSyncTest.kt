/*
 * Tests DefaultRemoteClockSyncService against local SntpResponder servers whose clocks run one or
 * two hours ahead. The config gives the retry count, a primary and a fallback host. The primary is
 * retried that many times before the fallback is asked. After a sync, SynchronizedTime reports
 * time shifted by the measured offset.
 */
package org.bralaren.android.common.time

import kotlinx.coroutines.runBlocking
import org.bralaren.android.common.time.clocksync.DefaultRemoteClockSyncService
import org.bralaren.android.common.time.provider.DefaultTimeProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Date
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class ClockSyncTest {
    /**
     * One hour in milliseconds.
     */
    private val hour = 3_600_000L

    private fun service(host: String, fallbackHost: String, retries: Int) = DefaultRemoteClockSyncService(
        RuntimeEnvironment.getApplication(),
        object : DefaultRemoteClockSyncService.ConfigProvider {
            override suspend fun getConfig() = DefaultRemoteClockSyncService.Config(retries, host, fallbackHost, 500)
        }
    )

    /**
     * A two-second margin leaves room for network round trips and scheduling between the sync and
     * this check.
     */
    private fun assertShiftedBy(offset: Long, date: Date?) =
        assertTrue("$date", abs(date!!.time - System.currentTimeMillis() - offset) < 2_000)

    @Test
    fun syncRetriesThePrimaryHostAndSynchronizedTimeUsesTheOffset() = runBlocking {
        // The primary drops its first request, so the second try gets the answer.
        SntpResponder(hour, ignoreFirst = 1).use { primary ->
            val service = service(primary.host, "fallback.invalid", 3)
            assertShiftedBy(hour, service.sync())
            // The dropped request and the answered retry make two requests.
            assertEquals(2, primary.requests)
            // A successful sync clears the need for another one.
            assertFalse(service.needsSync())

            // SynchronizedTime has to be configured before forcedNow can apply the offset found by
            // the sync.
            SynchronizedTime.configureWith(DefaultTimeProvider())
            assertShiftedBy(hour, SynchronizedTime.forcedNow())
        }
    }

    @Test
    fun syncTurnsToTheFallbackHostAfterTheRetries() = runBlocking {
        // The primary never answers, so every retry fails.
        SntpResponder(hour, ignoreFirst = Int.MAX_VALUE).use { primary ->
            SntpResponder(2 * hour).use { fallback ->
                assertShiftedBy(2 * hour, service(primary.host, fallback.host, 3).sync())
                // numberRetries 3 gives three tries
                assertEquals(3, primary.requests)
                // The fallback answers at once, with its two-hour offset.
                assertEquals(1, fallback.requests)
            }
        }
    }
}
