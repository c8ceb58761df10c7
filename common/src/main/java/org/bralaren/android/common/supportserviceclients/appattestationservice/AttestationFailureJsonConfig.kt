/*
 * Json configuration block, written as a Function1 object, that lets decoding skip any JSON keys
 * the target class lacks.
 */
package org.bralaren.android.common.supportserviceclients.appattestationservice

import kotlinx.serialization.json.JsonBuilder

private object AttestationFailureJsonConfig : Function1<JsonBuilder, Unit> {
    override fun invoke(builder: JsonBuilder) {
        builder.ignoreUnknownKeys = true
    }
}
