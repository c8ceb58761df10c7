/*
 * Models one vaccine record for kotlinx.serialization, keyed by a required integer CVX code.
 */
package org.bralaren.android.common.supportserviceclients.appattestationservice

import kotlinx.serialization.Serializable

/**
 * Property names serve as serialized keys, and optional fields missing from the input decode as
 * null.
 */
@Serializable
data class VaccineEntry(
    val cvx_code: Int,
    val vaccine_group_name: String? = null,
    val cvx_short_description: String? = null,
    val commonhealth_description: String? = null,
    val manufacturer_name: String? = null,
)
