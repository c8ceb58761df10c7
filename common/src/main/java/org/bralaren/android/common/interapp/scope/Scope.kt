/*
 * Describes one data-access grant: a data type, read or write access, and an optional list of
 * allowed record codes, converted to and from JSON with kotlinx.serialization.
 */
package org.bralaren.android.common.interapp.scope

import androidx.annotation.Keep
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

@Serializable
@Keep
data class Scope(
    val dataType: DataType,
    val access: Access,

    val recordCodeAllowList: List<ScopedCodeAllowListEntry>? = null
): java.io.Serializable {

    fun toJson(): String {
        return Json.encodeToString(this)
    }

    @Keep
    enum class Access {
        READ,
        WRITE
    }

    companion object {
        fun fromJson(jsonString: String): Scope? {
            // Unknown keys are ignored, so JSON with extra fields still decodes. toJson encodes
            // with the default Json instance.
            val json = Json { ignoreUnknownKeys = true }

            return json.decodeFromString<Scope?>(jsonString)
        }
    }
}
