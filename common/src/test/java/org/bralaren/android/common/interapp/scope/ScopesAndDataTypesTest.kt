/*
 * Tests the scope and data type model used between apps. The first test builds a ScopeRequest
 * through its Builder, turns it into JSON, parses it back and compares the result. The other tests
 * check the lookups from FHIRRecordType and MHealthDataType to DataType values, and which JSON and
 * names are refused with which exception. The last test covers the FHIRRecordType grouping helpers
 * and the string matching of InterappHealthCardType ids. None of the tests share state, so they
 * can run in any order.
 */
package org.bralaren.android.common.interapp.scope

import org.bralaren.android.common.interapp.FHIRRecordType
import org.bralaren.android.common.interapp.InterappException
import org.bralaren.android.common.interapp.MHealthDataType
import org.bralaren.android.common.interapp.dataquery.cardtypes.InterappHealthCardType
import org.bralaren.android.common.interapp.displayType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ScopesAndDataTypesTest {
    @Test
    fun scopeRequestRoundTripsThroughJson() {
        val medication = Scope(DataType.ClinicalResource.MedicationResource, Scope.Access.READ,
            listOf(ScopedCodeAllowListEntry("http://loinc.org", listOf("1234-5"))))
        // Five scopes go in. `medication` is added twice, and one entry has the same data type and
        // access as `medication` but no allow list.
        val request = ScopeRequest.Builder()
            .add(medication)
            .add(DataType.ClinicalResource.MedicationResource, Scope.Access.READ)
            .add(DataType.OMHealthResource.HeartRate, Scope.Access.READ)
            .add(DataType.PayerResource.CoverageResource, Scope.Access.WRITE)
            .add(medication)
            .build()
        // The count is 4: the second `medication` is dropped as a duplicate, but the scope without
        // an allow list stays separate from the one with it.
        assertEquals(4, request.scopes.size)

        val json = request.toJson()
        assertTrue(json, json.contains("\"data_type\":\"ClinicalResource.MedicationResource\""))
        // An OMHealthResource scope is written with an mHealthDataTypes array naming its
        // MHealthDataType, here HEART_RATE alone.
        assertTrue(json, json.contains("\"mHealthDataTypes\":[\"HEART_RATE\"]"))
        // Equality after the round trip covers all four scopes, including the allow list entry and
        // the WRITE access on the payer scope.
        assertEquals(request, ScopeRequest.fromJson(json))
        assertEquals(medication, Scope.fromJson(medication.toJson()))
    }

    @Test
    fun dataTypeLookupsAndDecodingRules() {
        // resourceFrom maps MedicationStatements onto MedicationResource and returns null for a
        // record type that belongs to another resource family, as with Coverage here.
        assertEquals(DataType.ClinicalResource.MedicationResource,
            DataType.ClinicalResource.resourceFrom(FHIRRecordType.MedicationStatements))
        assertNull(DataType.ClinicalResource.resourceFrom(FHIRRecordType.Coverage))
        assertEquals(DataType.PayerResource.CoverageResource, DataType.PayerResource.resourceFrom(FHIRRecordType.Coverage))
        assertNull(DataType.PayerResource.resourceFrom(FHIRRecordType.Allergies))
        assertEquals(DataType.OMHealthResource.BloodGlucose,
            DataType.OMHealthResource.fromInt(MHealthDataType.BLOOD_GLUCOSE.stableValue))
        // fromInt throws IllegalArgumentException for an int that is not the stable value of any
        // MHealthDataType.
        assertThrows(IllegalArgumentException::class.java) { DataType.OMHealthResource.fromInt(99) }
        // DataType.from throws UnknownDataType when either the resource name or the family name is
        // not known.
        assertThrows(InterappException.UnknownDataType::class.java) { DataType.from("PayerResource", "Unknown") }
        assertThrows(InterappException.UnknownDataType::class.java) { DataType.from("Unknown", "HeartRate") }

        // Unknown keys are ignored and one list is enough; data_type alone is not.
        assertEquals(DataType.OMHealthResource.HeartRate,
            DataType.fromJson("""{"data_type":"OMHealthResource.HeartRate","recordTypes":[],"extra":1}"""))
        assertThrows(IllegalArgumentException::class.java) {
            DataType.fromJson("""{"data_type":"OMHealthResource.HeartRate"}""")
        }
        // A data_type with no family prefix fails with IllegalStateException, not the
        // IllegalArgumentException that a missing list raises.
        assertThrows(IllegalStateException::class.java) {
            DataType.fromJson("""{"data_type":"HeartRate","recordTypes":[]}""")
        }
        // Verifiable record types read back as themselves, each with its own description.
        listOf(DataType.SHCResource.SHC, DataType.ShlinkResource.IPS, DataType.ShlinkResource.Payer).forEach {
            // Scope.fromJson returns a nullable Scope, so the data type is read through a safe
            // call.
            assertEquals(it, Scope.fromJson(Scope(it, Scope.Access.READ).toJson())?.dataType)
        }
        assertNotEquals(DataType.ShlinkResource.IPS.descriptionStringRes, DataType.ShlinkResource.Payer.descriptionStringRes)
    }

    @Test
    fun fhirRecordTypesAndHealthCardTypes() {
        // displayType folds MedicationRequests into Medications, while Goal shows as itself.
        assertEquals(FHIRRecordType.Medications, FHIRRecordType.MedicationRequests.displayType())
        assertEquals(FHIRRecordType.Goal, FHIRRecordType.Goal.displayType())
        // Every stableValue is distinct: a duplicate would make the set smaller than the value
        // count.
        assertEquals(FHIRRecordType.values().size, FHIRRecordType.values().map { it.stableValue }.toSet().size)
        assertFalse(FHIRRecordType.recordTypesWithoutPatient.contains(FHIRRecordType.Patient))
        // The R4 patient-related group holds exactly 14 types and leaves out MedicationStatements.
        assertEquals(14, FHIRRecordType.r4recordTypesRelatedToPatient.size)
        assertFalse(FHIRRecordType.r4recordTypesRelatedToPatient.contains(FHIRRecordType.MedicationStatements))

        assertEquals(InterappHealthCardType.SHL_IPS, InterappHealthCardType.fromString("ch:shl:ips"))
        // fromString compares ids case-sensitively, so the upper-case form gives null.
        assertNull(InterappHealthCardType.fromString("CH:SHL:IPS"))
        assertTrue(InterappHealthCardType.isShlinkType("ch:shl:payer"))
        assertFalse(InterappHealthCardType.isShlinkType("unknown"))
        // isSHCType accepts both an id string and a type value; SHL_IPS is a Shlink type, so it is
        // false.
        assertTrue(InterappHealthCardType.isSHCType(InterappHealthCardType.SHC.id))
        assertFalse(InterappHealthCardType.isSHCType(InterappHealthCardType.SHL_IPS))
    }
}
