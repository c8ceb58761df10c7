/*
 * Holds an invitation code and its list of allowed gateway ids.
 */
package org.bralaren.android.common.supportserviceclients.appattestationservice

import kotlinx.serialization.Serializable

@Serializable
data class InvitationCodeDetailResponse(
    val code: String,
    val allowed_gateway_ids: List<String>
)
