/*
 * Decodes a UTF-8 JSON list of card responses into typed verifiable record results and drops
 * entries whose record types match no known kind. A decoding failure becomes MalformedResponse,
 * and each kept entry is copied field by field with its matched DataType.
 */
package org.bralaren.android.commonhealthclient.dataquery

import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import org.bralaren.android.common.interapp.InterappException
import org.bralaren.android.common.interapp.dataquery.response.VerifiableRecordSampleDataQueryResult
import org.bralaren.android.common.interapp.scope.DataType
import org.bralaren.android.common.interapp.verifiablecredential.CardInterappJsonResponse
import timber.log.Timber

object DefaultVerifiableCredentialResponseTransformer : VerifiableCredentialResponseTransformer {
    override fun parse(bytes: ByteArray): List<VerifiableRecordSampleDataQueryResult> {
        // The whole byte array is read as one UTF-8 string, so input that is not a JSON list of
        // CardInterappJsonResponse fails here.
        val jsonResults = try {
            Json.decodeFromString<List<CardInterappJsonResponse>>(
                String(bytes, Charsets.UTF_8)
            )
        } catch (error: SerializationException) {
            // Only SerializationException is converted, and only its message is carried over, not
            // the exception as cause.
            throw InterappException.MalformedResponse(error.message)
        }

        return jsonResults.mapNotNull {
            // Checks run in this order and the first match wins, so an entry that lists both the
            // immunization and lab result types is classed as Covid19Immunization.
            val type = when {
                it.recordTypes.contains(DataType.SHCResource.Covid19Immunization.vcType) -> {
                    DataType.SHCResource.Covid19Immunization
                }
                it.recordTypes.contains(DataType.SHCResource.Covid19LabResult.vcType) -> {
                    DataType.SHCResource.Covid19LabResult
                }
                it.recordTypes.contains(DataType.ShlinkResource.IPS.shlinkType) -> {
                    DataType.ShlinkResource.IPS
                }
                it.recordTypes.contains(DataType.ShlinkResource.Payer.shlinkType) -> {
                    DataType.ShlinkResource.Payer
                }
                else -> {
                    // An unmatched entry is logged (its type count, then each type) and skipped
                    // instead of failing the parse, so the result can be shorter than the input or
                    // empty.
                    Timber.w("Miss types ${it.recordTypes.size}")
                    it.recordTypes.forEach { recordType ->
                        Timber.w("record type that missed: $recordType")
                    }
                    return@mapNotNull null
                }
            }
            // The full recordTypes list is kept even though one type was chosen, and the subject
            // is rebuilt from only its name and dob.
            VerifiableRecordSampleDataQueryResult(
                type,
                it.payload,
                it.issuerIdentifier,
                it.issuedDate,
                it.recordTypes,
                it.displayTexts,
                VerifiableRecordSampleDataQueryResult.Subject(it.subject.name, it.subject.dob)
            )
        }
    }
}
