/*
 * Stores a map from CHID strings to connection aliases as UTF-8 JSON bytes and reads it back,
 * skipping unknown keys when decoding.
 */
package org.bralaren.android.commonhealthclient.state

import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

@Serializable
data class CHIDConnectionAliasMapping(
    val chIdsToConnectionAlias: Map<String, String>
) {
    /**
     * Produces bytes like {"chIdsToConnectionAlias":{"a":"b"}}.
     */
    fun toJson(): ByteArray {
        val format = Json {}
        return format.encodeToString(this).toByteArray()
    }
    companion object {
        fun fromJson(jsonBytes: ByteArray): CHIDConnectionAliasMapping? {
            val jsonString = String(jsonBytes)
            val format = Json {
                // Extra keys are ignored, but malformed JSON still throws rather than returning
                // null.
                ignoreUnknownKeys = true
            }
            return format.decodeFromString<CHIDConnectionAliasMapping>(jsonString)
        }
    }

}
