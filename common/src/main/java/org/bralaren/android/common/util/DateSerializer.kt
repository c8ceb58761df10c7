/*
 * Writes a Date as its millisecond count since the epoch and reads it back the same way, with no
 * time zone involved. For example, a Date with time 1500 becomes the long 1500 and returns as an
 * equal Date.
 */
package org.bralaren.android.common.util

import java.util.Date
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object DateSerializer : KSerializer<Date> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("Date", PrimitiveKind.LONG)
    override fun serialize(encoder: Encoder, value: Date) {
        encoder.encodeLong(value.time)
    }
    override fun deserialize(decoder: Decoder): Date {
        return Date(decoder.decodeLong())
    }
}
