/*
 * Serializable pairing of a hostname pattern with a pin string; snake_case names are the
 * serialized keys.
 */
package org.bralaren.android.common.supportserviceclients.appattestationservice

import kotlinx.serialization.Serializable

@Serializable
data class ProviderCertPin (
    val hostname_pattern: String,
    val pin: String
)
