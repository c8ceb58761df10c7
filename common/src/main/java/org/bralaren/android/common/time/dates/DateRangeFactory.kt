/*
 * Builds the span of one calendar day as two Dates: the first instant of that day and the first
 * instant of the next day, both in the system default zone.
 */
package org.bralaren.android.common.time.dates

import java.time.LocalDate
import java.util.Date

class DateRangeFactory() {

    /**
     * creates a couple of dates
     * where the first is the date passed in (set to the beginning of that day in LocalTimeZone)
     * and the second is the following day (set to the beginning of that day in LocalTimeZone as well)
     */
    fun getSingleDayDateRange(date: LocalDate): Pair<Date, Date> {
        val dateLowerBound = date.toDate()
        // Adding one to the epoch day rolls over months and years, e.g. epoch day 19000 becomes
        // 19001; on a daylight-saving change the span is 23 or 25 hours long.
        val dateUpperBound = LocalDate.ofEpochDay(date.toEpochDay() + 1).toDate()

        return Pair(dateLowerBound, dateUpperBound);
    }

    fun getSingleDayDateRange(date: Date): Pair<Date, Date> {
        // The Date is first reduced to its calendar day in the system default zone, so any instant
        // within one day yields the same pair.
        return getSingleDayDateRange(date.toLocalDate())
    }

}
