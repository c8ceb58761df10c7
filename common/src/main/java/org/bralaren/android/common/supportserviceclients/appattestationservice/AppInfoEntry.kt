/*
 * Models one app's registration record for kotlinx.serialization, with snake_case property names
 * matching the serialized keys and both timestamps converted by ISO8601DateSerializer.
 */
package org.bralaren.android.common.supportserviceclients.appattestationservice

import java.util.Date
import kotlinx.serialization.Serializable
import org.bralaren.android.common.util.ISO8601DateSerializer

/**
 * Only preferred_providers and enabled_for_seamless_interapp_onboarding default to null, so input
 * may omit them; every other property, allowed_request_provider_refresh included, has no default
 * and must be present to decode.
 */
@Serializable
data class AppInfoEntry(
    val uuid: String,
    val organization: String,
    val package_name: String,
    val name: String,
    val usage_description: String,
    @Serializable(ISO8601DateSerializer::class) val created_date_time: Date,
    @Serializable(ISO8601DateSerializer::class) val modified_date_time: Date,
    val state: ApplicationState,

    val redirect_uris: List<String>,
    val permission_scopes: List<PermissionScope>,
    val preferred_providers: List<PreferredProviderAppInfoEntry>? = null,

    val enabled_for_seamless_interapp_onboarding: Boolean? = null,

    val allowed_request_provider_refresh: Boolean
)
