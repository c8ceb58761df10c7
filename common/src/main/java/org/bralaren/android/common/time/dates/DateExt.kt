/*
 * Extension helpers on java.util.Date that shift a timestamp by minutes or milliseconds and turn
 * its epoch milliseconds into java.time local values in a zone, the system default unless one is
 * given.
 */
package org.bralaren.android.common.time.dates

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Date

fun Date.plusMinutes(minutes: Long): Date {
    // The multiplication is done in Long, so 5 minutes adds 5 * 60 * 1000 = 300000 ms.
    return Date(time + (minutes * 60 * 1000));
}

fun Date.plusMillis(millis: Long): Date {
    return Date(time + millis);
}

fun Date.toLocalDate(zone: ZoneId = ZoneId.systemDefault()): LocalDate {
    return Instant.ofEpochMilli(time).atZone(zone).toLocalDate();
}

fun Date.toLocalDateTime(zone: ZoneId = ZoneId.systemDefault()): LocalDateTime {
    return Instant.ofEpochMilli(time).atZone(zone).toLocalDateTime();
}
