/*
 * Serializes the auth state to JSON bytes, stores them under the key apiAuthState, then zero-fills
 * the byte array.
 */
package org.bralaren.android.common.supportserviceclients.appattestationservice

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

internal suspend fun AppAttestationServiceClient.saveAPIAuthState(apiAuthState: AppAttestationServiceClient.APIAuthState) {
    var authStateJSONByteArray: ByteArray? = null
    try {
        authStateJSONByteArray = Json.encodeToString<AppAttestationServiceClient.APIAuthState>(apiAuthState).toByteArray()
        tokenStorage.set("apiAuthState", authStateJSONByteArray)
    } finally {
        authStateJSONByteArray?.fill(0)
    }
}
