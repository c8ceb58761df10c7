/*
 * Models one allowed code as a system and code pair with an optional description.
 */
package org.bralaren.android.common.supportserviceclients.appattestationservice

import kotlinx.serialization.Serializable

@Serializable
data class PermissionScopeAllowedCode(
    val system: String,
    val code: String,
    val description: String? = null
)
