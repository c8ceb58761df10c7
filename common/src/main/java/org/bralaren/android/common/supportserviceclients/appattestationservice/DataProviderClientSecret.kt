/*
 * Serializable client id and secret tied to an identifier; the JSON keys match the property names.
 */
package org.bralaren.android.common.supportserviceclients.appattestationservice

import kotlinx.serialization.Serializable

@Serializable
data class DataProviderClientSecret(
    val identifier: String,
    val client_id: String,
    val client_secret: String,
)
