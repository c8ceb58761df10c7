/*
 * Serializable holder for an optional provider_id, which defaults to null when absent from decoded
 * input.
 */
package org.bralaren.android.common.supportserviceclients.appattestationservice

import kotlinx.serialization.Serializable

@Serializable
data class ReferrerInfo(val provider_id: String? = null,)
