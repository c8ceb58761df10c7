/*
 * Encodes a scope set as a JSON array using default settings, which ScopeSet.fromJson can read
 * back.
 */
package org.bralaren.android.common.interapp.scope

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Serialize set of [Scope]s to a JSON string
 *
 * @return the serialized JSON string
 */
fun Set<Scope>.toJson(): String {
    return Json {}.encodeToString(this)
}
