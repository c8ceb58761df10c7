/*
 * Models one permission scope: its access level plus optional allowed FHIR codes.
 */
package org.bralaren.android.common.supportserviceclients.appattestationservice

import kotlinx.serialization.Serializable
import org.bralaren.android.common.interapp.scope.Scope

/**
 * Snake_case properties serialize under those exact names, and omitted optional fields decode as
 * null.
 */
@Serializable
data class PermissionScope(
    val namespace: String,
    val name: String,
    val access: Scope.Access,
    val allowed_fhir_codes: List<PermissionScopeAllowedCode>? = null,
    val display_name: String? = null
)
