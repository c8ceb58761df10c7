/*
 * Turns an attestation failure into UTF-8 JSON, stores those bytes in tokenStorage under the given
 * key, then zeroes the buffer.
 */
package org.bralaren.android.common.supportserviceclients.appattestationservice

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

internal suspend fun AppAttestationServiceClient.saveAttestationFailureObject(
    attestationFailure: AppAttestationServiceClient.AttestationFailure,
    storageKey: String
) {
    // Declared outside the try so finally can reach it; if encoding throws, it stays null and the
    // wipe is skipped.
    var messageBytes: ByteArray? = null
    try {
        messageBytes = Json.encodeToString(attestationFailure).toByteArray(Charsets.UTF_8)
        tokenStorage.set(storageKey, messageBytes)
    } finally {
        // Wipe the serialized bytes from memory once stored
        messageBytes?.fill(0)
    }
}
