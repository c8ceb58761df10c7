/*
 * A reusable Json builder block: when applied as a configuration action, it makes decoding skip
 * keys that the target class lacks.
 */
package org.bralaren.android.common.supportserviceclients.appattestationservice

import kotlinx.serialization.json.JsonBuilder

internal object CompleteAttestationResponseFormat : (JsonBuilder) -> Unit {
    override fun invoke(builder: JsonBuilder) {
        builder.ignoreUnknownKeys = true
    }
}
