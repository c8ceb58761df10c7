/*
 * Names the FHIR resource types that record types point to. kotlinx.serialization encodes these
 * constants by name, and @Keep stops code shrinking from removing them, so renaming a constant
 * changes its encoded form.
 */
package org.bralaren.android.common.interapp

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

@Serializable
@Keep
enum class FHIRResourceType {
    Patient,
    AllergyIntolerance,
    Condition,
    DiagnosticReport,
    Immunization,
    MedicationOrder,
    MedicationRequest,
    MedicationStatement,
    Medication,
    Observation,
    Organization,
    Practitioner,
    PractitionerRole,
    Procedure,
    Coverage,
    ExplanationOfBenefit,
    CarePlan,
    Goal,
    DocumentReference
}
