/*
 * Shared JSON settings that skip unknown keys and parse leniently, usable as a configuration block
 * for Json.
 */
package org.bralaren.android.common.supportserviceclients.appattestationservice

import kotlinx.serialization.json.JsonBuilder

internal object DataProviderResponseFormat: (JsonBuilder) -> Unit {
    override fun invoke(builder: JsonBuilder) {
        builder.ignoreUnknownKeys = true
        builder.isLenient = true
    }
}
