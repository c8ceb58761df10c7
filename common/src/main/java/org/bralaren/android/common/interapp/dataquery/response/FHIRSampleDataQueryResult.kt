/*
 * Carries one FHIR resource sample from a data query: its JSON, two display texts, a UUID and the
 * FHIR version string.
 */
package org.bralaren.android.common.interapp.dataquery.response

import java.util.UUID

import org.bralaren.android.common.interapp.scope.DataType

data class FHIRSampleDataQueryResult(
        override val resourceType: DataType.FHIRResource,
        override val json: String,
        val displayText: String,
        val secondaryDisplayText: String,
        val chId : UUID,
        val fhirVersion: String
) : SampleDataQueryResult()
