/*
 * Maps each app-level record category to the FHIR resource type it is stored as, and gives each
 * category a fixed integer code. Several categories share one resource type, so the mapping only
 * runs from record type to resource type. The integer code is set by hand rather than taken from
 * the declaration order. The companion lists are filtered from the full set once, when the
 * companion is first loaded.
 */
package org.bralaren.android.common.interapp

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

@Serializable
@Keep
enum class FHIRRecordType(val resourceType: FHIRResourceType) {
    Patient(FHIRResourceType.Patient),
    Allergies(FHIRResourceType.AllergyIntolerance),
    /**
     * ClinicalVitals and LaboratoryResults both use Observation, so a resourceType value alone
     * cannot tell you which of the two a record is.
     */
    ClinicalVitals(FHIRResourceType.Observation),
    Conditions(FHIRResourceType.Condition),
    Immunizations(FHIRResourceType.Immunization),
    DiagnosticReports(FHIRResourceType.DiagnosticReport),
    LaboratoryResults(FHIRResourceType.Observation),
    MedicationOrders(FHIRResourceType.MedicationOrder),
    MedicationRequests(FHIRResourceType.MedicationRequest),
    MedicationStatements(FHIRResourceType.MedicationStatement),
    Medications(FHIRResourceType.Medication),
    Organization(FHIRResourceType.Organization),
    Practitioner(FHIRResourceType.Practitioner),
    PractitionerRole(FHIRResourceType.PractitionerRole),
    Procedures(FHIRResourceType.Procedure),
    Coverage(FHIRResourceType.Coverage),
    ExplanationOfBenefit(FHIRResourceType.ExplanationOfBenefit),
    CarePlan(FHIRResourceType.CarePlan),
    Goal(FHIRResourceType.Goal),
    DocumentReference(FHIRResourceType.DocumentReference), ;

    /**
     * These codes do not follow declaration order: MedicationRequests has ordinal 8 but code 13.
     * New constants can be appended without renumbering, and the exhaustive when fails to compile
     * until a new constant gets a code.
     */
    val stableValue: Int
        get() = when (this) {
            Patient -> 0
            Allergies -> 1
            ClinicalVitals -> 2
            Conditions -> 3
            Immunizations -> 4
            DiagnosticReports -> 5
            LaboratoryResults -> 6
            MedicationOrders -> 7
            MedicationStatements -> 8
            Medications -> 9
            Procedures -> 10
            Coverage -> 11
            ExplanationOfBenefit -> 12
            MedicationRequests -> 13
            Organization -> 14
            Practitioner -> 15
            PractitionerRole -> 16
            CarePlan -> 17
            Goal -> 18
            DocumentReference -> 19
        }

    companion object {
        val recordTypesWithoutPatient: List<FHIRRecordType> =
            values().toList().filter { it != Patient }

        // Record types that are not tied to the patient in R4
        val r4recordTypesRelatedToPatient: List<FHIRRecordType> = run {
            // Filtering these six from the twenty constants leaves 14, in declaration order, and
            // Patient is kept.
            val unsupportedRecordTypes =
                listOf(MedicationOrders, MedicationStatements, Medications, Organization, Practitioner, PractitionerRole)
            values().toList().filter { !unsupportedRecordTypes.contains(it) }
        }
    }
}
