/*
 * Carries a set of scopes between apps, either as JSON or through Java serialization. Callers
 * build it directly, or add scopes to Builder and then call build. toJson and fromJson form a
 * round trip, and reading skips keys that the writer may have added.
 */
package org.bralaren.android.common.interapp.scope

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * A wrapper class that represents a request for scopes.
 * 
 * Its primary purpose is to provide JSON serialization capabilities.
 */

@Serializable
data class ScopeRequest(
    val scopes: Set<Scope>
): java.io.Serializable {
    /**
     * Serialize object to a JSON string
     * @return the serialized JSON string
     */
    fun toJson(): String {
        return Json {}.encodeToString(this)
    }

    class Builder(
        var scopes: Set<Scope> = emptySet()
    ) {
        /**
         * add an already instantiated [Scope] to the builder
         * @param scope the scope to add
         * @return the current builder instance
         */
        fun add(scope: Scope): Builder {
            // plus returns a new set rather than changing the old one, so a ScopeRequest that was
            // already built keeps its own scopes. Adding a scope equal to one already present
            // leaves the set unchanged.
            scopes = scopes.plus(scope)
            return this
        }

        /**
         * instantiate a [Scope] object with the provided parameters and add to builder
         * @param dataType see [Scope.dataType]
         * @param access see [Scope.access]
         * @return the current builder instance
         */
        fun add(dataType: DataType, access: Scope.Access): Builder {
            // Follows the same set rules as the other add, but creates the Scope here from the two
            // arguments.
            scopes = scopes.plus(Scope(dataType, access))
            return this
        }

        /**
         * build a [ScopeRequest] from builder parameters
         * @return a [ScopeRequest] instance
         */
        fun build(): ScopeRequest {
            return ScopeRequest(scopes)
        }
    }

    companion object {
        /**
         * Deserialize a JSON string to an [ScopeRequest] instance
         * @param jsonString the JSON string to deserialize
         * @return deserialized [ScopeRequest] instance if valid
         */
        fun fromJson(jsonString: String): ScopeRequest? {
            // Unknown keys are skipped, so JSON from a sender with extra fields still decodes.
            // Malformed JSON, or JSON with no scopes field, makes decodeFromString throw.
            val json = Json {
                ignoreUnknownKeys = true
            }
            return json.decodeFromString(jsonString)
        }
    }
}
