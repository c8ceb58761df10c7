/*
 * Json builder configuration for nonce requests that changes no setting and keeps the library
 * defaults.
 */
package org.bralaren.android.common.supportserviceclients.appattestationservice

import kotlinx.serialization.json.JsonBuilder

/** Nonce request JSON format. */
internal object NonceRequestJsonFormat : (JsonBuilder) -> Unit {
    override fun invoke(builder: JsonBuilder) {}
}
