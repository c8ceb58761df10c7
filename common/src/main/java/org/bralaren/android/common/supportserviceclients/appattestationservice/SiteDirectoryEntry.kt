/*
 * Holds one decoded directory entry: an identifier, its providers, two timestamps, display lines,
 * optional logo URIs, search terms and an authentication flag, with property names used directly
 * as serialized keys.
 */
package org.bralaren.android.common.supportserviceclients.appattestationservice

import java.util.Date
import kotlinx.serialization.Serializable
import org.bralaren.android.common.util.ISO8601DateSerializer

/**
 * Fields with a null default may be absent from the input, but every other field is required, so
 * decoding fails if one is missing; both Date fields use ISO8601DateSerializer.
 */
@Serializable
public data class SiteDirectoryEntry(
    val identifier: String,
    val providers: List<ProviderDirectoryEntry>,
    @Serializable(with = ISO8601DateSerializer::class) val created_date_time: Date,
    @Serializable(with = ISO8601DateSerializer::class) val modified_date_time: Date,
    val logo_uri: String? = null,
    val thumbnail_logo_uri: String? = null,
    val top_line: String,
    val middle_line: String? = null,
    val bottom_line: String? = null,
    val search_metadata: List<String>,
    val authentication_allowed: Boolean
)
