/*
 * Converts Dates to and from ISO-8601 text. Output is always the UTC instant form from
 * Instant.toString. Input may also carry an offset or zone, which parseDateTimeString handles by
 * trying each parser in turn.
 */
package org.bralaren.android.common.util

import androidx.annotation.VisibleForTesting
import java.time.Instant
import java.time.ZonedDateTime
import java.time.format.DateTimeParseException
import java.util.Date
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object ISO8601DateSerializer : KSerializer<Date> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("Date", PrimitiveKind.STRING)

    class ParseException(m: String): Exception(m)

    // Tried in order: plain instants first, then date-times with a zone or offset
    private val formatters = listOf(
        { s: String -> Instant.parse(s).toEpochMilli().let { Date(it) } },
        { s: String -> ZonedDateTime.parse(s).toInstant().toEpochMilli().let { Date(it) } }
    )

    @VisibleForTesting
    fun parseDateTimeString(dateTimeString: String): Date = formatters.mapNotNull {
        try {
            it(dateTimeString)
        } catch (_: DateTimeParseException) {
            null
        }
    }.firstOrNull() ?: throw ParseException("Cannot parse dateTime $dateTimeString")

    override fun serialize(encoder: Encoder, value: Date) {
        encoder.encodeString(Instant.ofEpochMilli(value.time).toString())
    }

    override fun deserialize(decoder: Decoder): Date {
        return decoder.decodeString().let { parseDateTimeString(it) }
    }
}
