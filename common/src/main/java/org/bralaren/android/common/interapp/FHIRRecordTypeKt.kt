/*
 * Collapses the medication-related record types into Medications for display, and maps every other
 * record type to itself. Because the when is exhaustive, adding a FHIRRecordType constant stops
 * compilation here until it is given a display type.
 */
@file:JvmName("FHIRRecordTypeKt")

package org.bralaren.android.common.interapp

fun FHIRRecordType.displayType(): FHIRRecordType {
    return when(this) {
        FHIRRecordType.Patient -> FHIRRecordType.Patient
        FHIRRecordType.Allergies -> FHIRRecordType.Allergies
        FHIRRecordType.ClinicalVitals -> FHIRRecordType.ClinicalVitals
        FHIRRecordType.Conditions -> FHIRRecordType.Conditions
        FHIRRecordType.Immunizations -> FHIRRecordType.Immunizations
        FHIRRecordType.DiagnosticReports -> FHIRRecordType.DiagnosticReports
        FHIRRecordType.LaboratoryResults -> FHIRRecordType.LaboratoryResults
        // MedicationOrders, MedicationRequests and MedicationStatements all display as
        // Medications, so three stored categories appear under one display category.
        FHIRRecordType.MedicationOrders -> FHIRRecordType.Medications
        FHIRRecordType.MedicationRequests -> FHIRRecordType.Medications
        FHIRRecordType.MedicationStatements -> FHIRRecordType.Medications
        FHIRRecordType.Medications -> FHIRRecordType.Medications
        FHIRRecordType.Organization -> FHIRRecordType.Organization
        FHIRRecordType.Practitioner -> FHIRRecordType.Practitioner
        FHIRRecordType.PractitionerRole -> FHIRRecordType.PractitionerRole
        FHIRRecordType.Procedures -> FHIRRecordType.Procedures
        FHIRRecordType.Coverage -> FHIRRecordType.Coverage
        FHIRRecordType.ExplanationOfBenefit -> FHIRRecordType.ExplanationOfBenefit
        FHIRRecordType.CarePlan -> FHIRRecordType.CarePlan
        FHIRRecordType.Goal -> FHIRRecordType.Goal
        FHIRRecordType.DocumentReference -> FHIRRecordType.DocumentReference
    }
}
