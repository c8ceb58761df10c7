package org.bralaren.android.common.interapp.dataquery

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * ISO8601 datestring format.
 */
private const val datestringFormat = "yyyy-MM-dd'T'HH:mm'Z'"

private fun queryDateFormat() =
    SimpleDateFormat(datestringFormat, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

/**
 * Writes a date as it stands in a data query; the format keeps whole minutes only.
 */
fun Date.toQueryDateString(): String = queryDateFormat().format(this)

/**
 * Reads a date written by toQueryDateString, or null when the string is not in that format.
 */
fun String.toQueryDate(): Date? = try {
    queryDateFormat().parse(this)
} catch (e: java.text.ParseException) {
    null
}
