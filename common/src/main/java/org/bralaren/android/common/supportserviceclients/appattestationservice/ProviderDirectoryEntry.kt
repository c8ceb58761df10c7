/*
 * Holds one provider directory entry that kotlinx.serialization decodes and encodes, with its date
 * fields converted through ISO8601DateSerializer.
 */
package org.bralaren.android.common.supportserviceclients.appattestationservice

import java.util.Date
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import org.bralaren.android.common.util.ISO8601DateSerializer

@Serializable
data class ProviderDirectoryEntry (
    val identifier: String,
    val name: String,
    val description: String? = null,
    val logo_uri: String? = null,
    val thumbnail_logo_uri: String? = null,
    val client_id: String,
    val base_uri: String,
    val scope: String,
    val provider_type: String,
    val privacy_policy_uri: String? = null,
    val consent_message: String,
    val disclaimer_title: String? = null,
    val disclaimer_text: String? = null,
    @Serializable(with = ISO8601DateSerializer::class)
    val created_date_time: Date,
    @Serializable(with = ISO8601DateSerializer::class)
    val modified_date_time: Date,
    val visible: Boolean,
    val authentication_allowed: Boolean,
    val deactivated: Boolean,
    val clear_data: Boolean,
    @Serializable(with = ISO8601DateSerializer::class)
    val invalidate_before_date: Date? = null,
    @Serializable(with = ISO8601DateSerializer::class)
    val clear_data_before_date: Date? = null,
    val enforce_cert_pinning: Boolean,
    val cert_pins: List<ProviderCertPin>,
    val is_public_client: Boolean? = null,
    val passive_min_refresh_interval_seconds: Long,
    val active_min_refresh_interval_seconds: Long,
    val supports_smart_health_cards: Boolean? = null,
    val conformance_deviations: JsonObject? = null
)
