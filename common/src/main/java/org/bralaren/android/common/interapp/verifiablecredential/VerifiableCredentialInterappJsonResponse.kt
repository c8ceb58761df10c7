/*
 * Describes a serializable inter-app response holding a credential's JWT, issue date, issuer,
 * record types, display texts and subject, with both dates routed through DateSerializer.
 */
package org.bralaren.android.common.interapp.verifiablecredential

import java.util.Date
import kotlinx.serialization.Serializable
import org.bralaren.android.common.util.DateSerializer

/**
 * Every field here lacks a default, so decoding fails if any is absent.
 */
@Serializable
data class VerifiableCredentialInterappJsonResponse (
  val jwt: String,
  @Serializable(with = DateSerializer::class) val issuedDate: Date,
  val issuerIdentifier: String,
  val recordTypes: Set<String>,
  val displayTexts: List<String>,
  val subject: Subject
) {
  /**
   * Both fields default to null, so a subject missing name or dob still decodes.
   */
  @Serializable
  data class Subject(
    val name: String? = null,
    @Serializable(with = DateSerializer::class) val dob: Date? = null
  )
}
