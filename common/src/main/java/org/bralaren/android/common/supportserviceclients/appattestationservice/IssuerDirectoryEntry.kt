/*
 * Describes one issuer directory record decoded by kotlinx.serialization; both timestamps are read
 * through ISO8601DateSerializer, and the two logo URIs may be absent, defaulting to null.
 */
package org.bralaren.android.common.supportserviceclients.appattestationservice

import java.util.Date
import kotlinx.serialization.Serializable
import org.bralaren.android.common.util.ISO8601DateSerializer

@Serializable
data class IssuerDirectoryEntry(
    val id: String,
    val name: String,
    @Serializable(with = ISO8601DateSerializer::class)
    val created_date_time: Date,
    @Serializable(with = ISO8601DateSerializer::class)
    val modified_date_time: Date,
    val logo_uri: String? = null,
    val thumbnail_logo_uri: String? = null,
    val active: Boolean,
    val identities: List<String>
)
