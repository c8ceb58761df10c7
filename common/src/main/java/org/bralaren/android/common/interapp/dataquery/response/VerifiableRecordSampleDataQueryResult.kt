/*
 * Carries one verifiable-record sample with its JSON, issuer, issue date, record types, display
 * texts and subject.
 */
package org.bralaren.android.common.interapp.dataquery.response

import java.util.Date

import org.bralaren.android.common.interapp.scope.DataType

data class VerifiableRecordSampleDataQueryResult(
    override val resourceType: DataType.VerifiableRecordResource,
    override val json: String,
    val issuerIdentifier: String,
    val issuedDate: Date,
    val recordTypes: Set<String>,
    val displayTexts: List<String>,
       val subject: Subject
) : SampleDataQueryResult() {

    /**
     * Both fields are nullable, so a subject may lack a name or a birth date.
     */
    data class Subject(val fullName: String?, val dateOfBirth: Date?)

}
