/*
 * Json builder configuration for invitation code details, under which unknown keys in the input
 * are skipped rather than rejected.
 */
package org.bralaren.android.common.supportserviceclients.appattestationservice

import kotlinx.serialization.json.JsonBuilder

/** Invitation code detail JSON format. */
internal object InvitationCodeJsonFormat : (JsonBuilder) -> Unit {
    override fun invoke(builder: JsonBuilder) {
        builder.ignoreUnknownKeys = true
    }
}
