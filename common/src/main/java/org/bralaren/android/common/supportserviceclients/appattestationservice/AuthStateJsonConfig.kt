/*
 * Json builder block that sets ignoreUnknownKeys, so incoming fields the target class does not
 * declare are skipped instead of failing decoding.
 */
package org.bralaren.android.common.supportserviceclients.appattestationservice

import kotlinx.serialization.json.JsonBuilder

private object AuthStateJsonConfig : Function1<JsonBuilder, Unit> {
    override fun invoke(builder: JsonBuilder) {
        builder.ignoreUnknownKeys = true
    }
}
