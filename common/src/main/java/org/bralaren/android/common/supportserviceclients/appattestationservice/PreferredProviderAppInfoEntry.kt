/*
 * Serializable holder for a single identifier string; the property name serves as its serialized
 * key.
 */
package org.bralaren.android.common.supportserviceclients.appattestationservice

import kotlinx.serialization.Serializable

@Serializable
data class PreferredProviderAppInfoEntry (
    val identifier: String
)
