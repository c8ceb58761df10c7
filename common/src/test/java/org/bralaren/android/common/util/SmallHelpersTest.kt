/*
 * Tests small date, serialization, cache and PKCE-style helpers. Each test uses only its own
 * objects. The Berlin zone makes the date tests cross a daylight saving change. The LRU test
 * traces which entry is evicted at a capacity of two.
 */
package org.bralaren.android.common.util

import kotlinx.serialization.json.Json
import org.bralaren.android.common.time.dates.DateRangeFactory
import org.bralaren.android.common.time.dates.plusMillis
import org.bralaren.android.common.time.dates.plusMinutes
import org.bralaren.android.common.time.dates.toDate
import org.bralaren.android.common.time.dates.toLocalDate
import org.bralaren.android.common.time.dates.toLocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import java.security.MessageDigest
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Base64
import java.util.Date

class SmallHelpersTest {
    private val berlin = ZoneId.of("Europe/Berlin")

    @Test
    fun dateRangesAndDateExtensions() {
        // A single-day range runs from the day's midnight to the next midnight, here from the leap
        // day into the following day.
        val (start, end) = DateRangeFactory().getSingleDayDateRange(LocalDate.of(2024, 2, 29))
        assertEquals(LocalDate.of(2024, 2, 29).toDate(), start)
        assertEquals(LocalDate.of(2024, 3, 1).toDate(), end)
        // A date one millisecond before the end falls in the same day, so the end is exclusive.
        assertEquals(Pair(start, end), DateRangeFactory().getSingleDayDateRange(Date(end.time - 1)))

        // Adding 720 minutes counts elapsed time, not wall-clock hours, from Berlin midnight.
        val noon = LocalDate.of(2024, 3, 31).toDate(berlin).plusMinutes(12 * 60)
        // Berlin moves to summer time that night, so noon is 11 hours after midnight.
        assertEquals(LocalDateTime.of(2024, 3, 31, 13, 0), noon.toLocalDateTime(berlin))
        // Ten hours after 13:00 is 23:00, still the same day in Berlin.
        assertEquals(LocalDate.of(2024, 3, 31), noon.plusMillis(10 * 3_600_000L).toLocalDate(berlin))
        // Eleven hours after 13:00 is midnight, the next day.
        assertEquals(LocalDate.of(2024, 4, 1), noon.plusMillis(11 * 3_600_000L).toLocalDate(berlin))
    }

    @Test
    fun iso8601DatesAreWrittenInUtcAndReadWithOffsets() {
        val date = ISO8601DateSerializer.parseDateTimeString("2024-01-02T05:04:05.678+02:00")
        // 05:04 at +02:00 is 03:04 UTC, the same instant as the Z string below.
        assertEquals(Date(1704164645678), date)
        assertEquals(date, ISO8601DateSerializer.parseDateTimeString("2024-01-02T03:04:05.678Z"))
        // Output is always written as UTC with a Z suffix and milliseconds, whatever offset the
        // input had.
        assertEquals("\"2024-01-02T03:04:05.678Z\"", Json.encodeToString(ISO8601DateSerializer, date))
        assertEquals(date, Json.decodeFromString(ISO8601DateSerializer, "\"2024-01-02T03:04:05.678Z\""))
        assertThrows(ISO8601DateSerializer.ParseException::class.java) {
            // A date without a time part is refused.
            ISO8601DateSerializer.parseDateTimeString("2024-01-02")
        }
    }

    @Test
    fun lruCacheEvictsTheLeastRecentlyUsedEntry() {
        val cache = LRUCache<Int>(2)
        cache.set("a", 1)
        cache.set("b", 2)
        // Reading "a" makes it the most recent entry, so adding "c" evicts "b".
        cache.get("a")
        cache.set("c", 3)
        assertNull(cache.get("b"))
        assertEquals(1, cache.get("a"))
        // Setting an existing key replaces its value. Removing "c" leaves room, so adding "d"
        // evicts nothing.
        cache.set("a", 4)
        cache.remove("c")
        cache.set("d", 5)
        assertEquals(4, cache.get("a"))
        cache.flush()
        // flush empties the cache.
        assertNull(cache.get("d"))
    }

    @Test
    fun codeChallengeIsTheS256OfTheVerifier() {
        val verifier = CodeChallenge.createCodeVerifier()
        val digest = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray())
        // The challenge is the SHA-256 of the verifier, base64url-encoded without padding.
        assertEquals(Base64.getUrlEncoder().withoutPadding().encodeToString(digest), CodeChallenge.createCodeChallenge(verifier))
        // A matching verifier passes without throwing.
        CodeChallenge.performChallenge(verifier, CodeChallenge.createCodeChallenge(verifier))
        assertThrows(CodeChallenge.CodeChallengeFailed::class.java) {
            // Any other verifier makes performChallenge throw CodeChallengeFailed.
            CodeChallenge.performChallenge(CodeChallenge.createCodeVerifier(), CodeChallenge.createCodeChallenge(verifier))
        }
    }
}
