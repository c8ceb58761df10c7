/*
 * Pairs a coding system with its allowed codes, serializable by both kotlinx and Java.
 */
package org.bralaren.android.common.interapp.scope

import kotlinx.serialization.Serializable

@Serializable
data class ScopedCodeAllowListEntry(
    val codingSystem: String,
    val codes: List<String>
) : java.io.Serializable
