/*
 * Converts a calendar day to the Date of its first instant in the given zone, the system default
 * unless one is given.
 */
package org.bralaren.android.common.time.dates

import java.time.LocalDate
import java.time.ZoneId
import java.util.Date

fun LocalDate.toDate(zoneId: ZoneId = ZoneId.systemDefault()): Date {
    return Date(this.atStartOfDay(zoneId).toInstant().toEpochMilli());
}
