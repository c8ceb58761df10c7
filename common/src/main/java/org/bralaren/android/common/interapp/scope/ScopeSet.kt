/*
 * Parses a JSON array of scopes into a Set, the reverse of the Set<Scope>.toJson extension.
 */
package org.bralaren.android.common.interapp.scope

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * A wrapper object to provide static functions regarding [Scope] sets
 */

object ScopeSet {
    /**
     * Deserialize a JSON string to a Set of [Scope]s
     * @param jsonString raw input
     * @return the Set of [Scope]s
     */
    fun fromJson(jsonString: String): Set<Scope> {
        // Unknown keys inside each scope object are ignored, and duplicate entries collapse into
        // one set element.
        val json = Json {
            ignoreUnknownKeys = true
        }
        return json.decodeFromString(jsonString)
    }
}
