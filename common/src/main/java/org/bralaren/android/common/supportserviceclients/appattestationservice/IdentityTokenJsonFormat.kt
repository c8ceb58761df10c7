/*
 * Json builder configuration for identity tokens that changes no setting and keeps the library
 * defaults.
 */
package org.bralaren.android.common.supportserviceclients.appattestationservice

import kotlinx.serialization.json.JsonBuilder

/** Identity token JSON format. */
internal object IdentityTokenJsonFormat : (JsonBuilder) -> Unit {
    override fun invoke(builder: JsonBuilder) {}
}
