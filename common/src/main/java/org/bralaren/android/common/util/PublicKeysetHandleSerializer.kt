/*
 * Turns a Tink keyset handle into a JSON string holding only non-secret key material, and back, so
 * it can be stored as one string field with kotlinx.serialization.
 */
package org.bralaren.android.common.util

import com.google.crypto.tink.JsonKeysetReader
import com.google.crypto.tink.JsonKeysetWriter
import com.google.crypto.tink.KeysetHandle
import java.io.ByteArrayOutputStream
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object PublicKeysetHandleSerializer: KSerializer<KeysetHandle> {

    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("PublicKeysetHandle", PrimitiveKind.STRING)


    /**
     * Tink's writeNoSecret rejects a keyset that holds secret key material, so only public keysets
     * can be written.
     */
    override fun serialize(encoder: Encoder, value: KeysetHandle) {
        encoder.encodeString(
            ByteArrayOutputStream().use { baos ->
                value.writeNoSecret(JsonKeysetWriter.withOutputStream(baos))
                baos.toByteArray().decodeToString()
            }
        )
    }

    override fun deserialize(decoder: Decoder): KeysetHandle {
        // UTF-8 here matches decodeToString in serialize, so a written keyset reads back byte for
        // byte.
        val bytes = decoder.decodeString().toByteArray(Charsets.UTF_8)
        return KeysetHandle.readNoSecret(
            JsonKeysetReader.withBytes(bytes)
        )
    }
}
