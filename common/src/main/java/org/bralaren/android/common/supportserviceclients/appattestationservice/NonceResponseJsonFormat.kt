/*
 * Json builder configuration for nonce responses, under which unknown keys in the input are
 * skipped rather than rejected.
 */
package org.bralaren.android.common.supportserviceclients.appattestationservice

import kotlinx.serialization.json.JsonBuilder

/** Nonce response JSON format. */
internal object NonceResponseJsonFormat : (JsonBuilder) -> Unit {
    override fun invoke(builder: JsonBuilder) {
        builder.ignoreUnknownKeys = true
    }
}
