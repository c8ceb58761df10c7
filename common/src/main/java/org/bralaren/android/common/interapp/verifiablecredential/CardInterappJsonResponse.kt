/*
 * Defines the kotlinx-serializable JSON shape of a card response, where both dates pass through
 * DateSerializer and the subject is nested.
 */
package org.bralaren.android.common.interapp.verifiablecredential

import java.util.Date
import kotlinx.serialization.Serializable
import org.bralaren.android.common.util.DateSerializer

@Serializable
data class CardInterappJsonResponse(
	val payload: String,
	@Serializable(with = DateSerializer::class)
	val issuedDate: Date,
	val issuerIdentifier: String,
	val recordTypes: Set<String>,
	val displayTexts: List<String>,
	val subject: Subject,
) {
	/**
	 * Both fields default to null, so JSON that leaves out the name or dob still decodes.
	 */
	@Serializable
	data class Subject(
		val name: String? = null,
		@Serializable(with = DateSerializer::class)
		val dob: Date? = null
	)
}
