/*
 * Defines the fixed set of health data types that apps can exchange, grouped into clinical and
 * payer FHIR resources, OMHealth sensor measures and verifiable records, each a singleton object
 * with a key and a display string resource. Companion lookups turn FHIR record types, MHealth
 * stable values and namespace/name pairs into these objects. A custom kotlinx.serialization
 * serializer writes each object as a "Namespace.Name" string plus its FHIR or MHealth record
 * lists. Decoding splits that string on the dot and resolves it through from, so the names
 * produced by dataTypeAsString and those accepted by from must stay in step.
 */
package org.bralaren.android.common.interapp.scope

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.element
import kotlinx.serialization.encodeToString
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeStructure
import kotlinx.serialization.json.Json
import org.bralaren.android.common.R
import org.bralaren.android.common.interapp.FHIRRecordType
import org.bralaren.android.common.interapp.InterappException
import org.bralaren.android.common.interapp.MHealthDataType
import org.bralaren.android.common.interapp.dataquery.cardtypes.InterappHealthCardType

/**
 * Serialization always goes through DataTypeSerializer, both for toJson/fromJson and for any
 * serializable class holding a DataType field, so the wire form is the custom three-field
 * structure rather than a generated polymorphic one.
 */
@Serializable(with = DataType.DataTypeSerializer::class)
sealed class DataType : java.io.Serializable {
    /**
     * Android string resource id used to show the type to the user; each concrete object supplies
     * its own.
     */
    abstract val descriptionStringRes: Int

    /**
     * Any resource that stores FHIR records as records of its type. Note that certain resources
     * may contain multiple FHIR records of different types.
     */
    abstract class FHIRResource(val recordTypes: Array<FHIRRecordType>) : DataType() {}

    /**
     * Base class for all types of verifiable record resources (currently SMART Health Cards and
     * Shlinks)
     */
    abstract class VerifiableRecordResource : DataType() {}

    /**
     * Clinical data access, typically via SMART-on-FHIR, for clinical data hosted by hospitals,
     * labs, pharmacies, etc.
     */
    sealed class ClinicalResource private constructor(recordTypes: Array<FHIRRecordType>) :
        FHIRResource(recordTypes) {
        /**
         * Lookup from a single FHIRRecordType back to the clinical object that covers it; unlike
         * PayerResource.resourceFrom it returns null rather than throwing for record types outside
         * the clinical set.
         */
        companion object {
            /**
             * Returns a [ClinicalResource] wrapping the passed [fhirRecordType], if the
             * [fhirRecordType] is a clinical resource, otherwise returns null.
             */
            fun resourceFrom(fhirRecordType: FHIRRecordType): ClinicalResource? =
                when (fhirRecordType) {
                    FHIRRecordType.Allergies ->
                        AllergyIntoleranceResource
                    FHIRRecordType.ClinicalVitals ->
                        ClinicalVitalsResource
                    FHIRRecordType.Conditions ->
                        ConditionsResource
                    FHIRRecordType.Immunizations ->
                        ImmunizationsResource
                    FHIRRecordType.LaboratoryResults ->
                        LaboratoryResultsResource
                    // All three medication record types collapse to one object, so
                    // resourceFrom(MedicationStatements).recordTypes yields all three types, not
                    // just the one passed in.
                    FHIRRecordType.MedicationOrders,
                    FHIRRecordType.MedicationStatements,
                    FHIRRecordType.MedicationRequests ->
                        MedicationResource
                    FHIRRecordType.Procedures ->
                        ProceduresResource
                    FHIRRecordType.CarePlan ->
                        CarePlanResource
                    FHIRRecordType.Goal ->
                        GoalResource
                    FHIRRecordType.DocumentReference ->
                        DocumentReferenceResource
                    else ->
                        null
                }
        }

        /** The status of allergies that the end-user has */
        object AllergyIntoleranceResource : ClinicalResource(arrayOf(FHIRRecordType.Allergies)) {
            override val uniqueKey: String = "AllergyIntolerance"
            override val descriptionStringRes: Int = R.string.allergies
        }

        /** Abnormal clinical vital signs, such as a low blood pressure, high heart rate, etc. */
        object ClinicalVitalsResource : ClinicalResource(arrayOf(FHIRRecordType.ClinicalVitals)) {
            override val uniqueKey: String = "ClinicalVitals"
            override val descriptionStringRes: Int = R.string.vitals
        }

        /** History of diagnosed conditions, such as a hypertension. */
        object ConditionsResource : ClinicalResource(arrayOf(FHIRRecordType.Conditions)) {
            override val uniqueKey: String = "Conditions"
            override val descriptionStringRes: Int = R.string.conditions
        }

        /** History of vaccines/immunizations that an end-user has been prescribed or administered */
        object ImmunizationsResource : ClinicalResource(arrayOf(FHIRRecordType.Immunizations)) {
            override val uniqueKey: String = "Immunizations"
            override val descriptionStringRes: Int = R.string.immunizations
        }

        /** Results from laboratory tests, such as a A1C, PSA, etc. */
        object LaboratoryResultsResource :
            ClinicalResource(arrayOf(FHIRRecordType.LaboratoryResults)) {
            override val uniqueKey: String = "LaboratoryResults"
            override val descriptionStringRes: Int = R.string.lab_results
        }

        /** Medications or prescriptions that an end-user has been prescribed or administered */
        object MedicationResource : ClinicalResource(
            arrayOf(
                FHIRRecordType.MedicationOrders,
                FHIRRecordType.MedicationStatements,
                FHIRRecordType.MedicationRequests,
            )
        ) {
            override val uniqueKey: String = "Medication"
            override val descriptionStringRes: Int = R.string.medications
        }

        /** Procedures or surgeries that an end-user has undergone */
        object ProceduresResource : ClinicalResource(arrayOf(FHIRRecordType.Procedures)) {
            override val uniqueKey: String = "Procedures"
            override val descriptionStringRes: Int = R.string.procedures
        }

        /** Care plan directing end-user to care providers */
        object CarePlanResource : ClinicalResource(arrayOf(FHIRRecordType.CarePlan)) {
            override val uniqueKey: String = "CarePlan"
            override val descriptionStringRes: Int = R.string.care_plans
        }

        /** Goals for best health */
        object GoalResource : ClinicalResource(arrayOf(FHIRRecordType.Goal)) {
            /**
             * uniqueKey feeds hashCode and equals only; the serialized form uses the object name
             * instead, so this object is written as "ClinicalResource.GoalResource" even though
             * its key is "Goals".
             */
            override val uniqueKey: String = "Goals"
            override val descriptionStringRes: Int = R.string.goals
        }

        /** Digital documents stored in a clinical health record */
        object DocumentReferenceResource :
            ClinicalResource(arrayOf(FHIRRecordType.DocumentReference)) {
            override val uniqueKey: String = "DocumentReference"
            override val descriptionStringRes: Int = R.string.document_reference
        }

        /**
         * Hash and equality depend only on uniqueKey, so every ClinicalResource object must keep a
         * distinct key.
         */
        override fun hashCode(): Int = uniqueKey.hashCode()

        /**
         * Two values count as equal when both are ClinicalResource and their uniqueKey hash codes
         * match; a PayerResource or OMHealthResource is never equal to a ClinicalResource even
         * with the same key.
         */
        override fun equals(other: Any?): Boolean =
            other is ClinicalResource && other.hashCode() == this.hashCode()
    }

    /**
     * Any resource that stores payer transaction data, such as claims, remittance advices,
     * coverage cards, etc.
     */
    sealed class PayerResource private constructor(recordTypes: Array<FHIRRecordType>) :
        FHIRResource(recordTypes) {

        /**
         * Returns null for any record type that is not Coverage or ExplanationOfBenefit, including
         * all the clinical ones, so callers can try ClinicalResource.resourceFrom and this one in
         * turn.
         */
        companion object {
            /**
             * Returns a [PayerResource] wrapping the passed [fhirRecordType], if the
             * [fhirRecordType] is a payer resource, otherwise returns null.
             */
            fun resourceFrom(fhirRecordType: FHIRRecordType): PayerResource? =
                when (fhirRecordType) {
                    FHIRRecordType.Coverage -> CoverageResource
                    FHIRRecordType.ExplanationOfBenefit -> ExplanationOfBenefitResource
                    else -> null
                }
        }

        /** Insurance coverage plan for end-user */
        object CoverageResource : PayerResource(arrayOf(FHIRRecordType.Coverage)) {
            override val uniqueKey: String = "Coverage"
            override val descriptionStringRes: Int = R.string.coverage
        }

        /** Insurance reimbursements for end-user */
        object ExplanationOfBenefitResource :
            PayerResource(arrayOf(FHIRRecordType.ExplanationOfBenefit)) {
            override val uniqueKey: String = "ExplanationOfBenefit"
            override val descriptionStringRes: Int = R.string.explanation_of_benefit
        }

        /**
         * Same key-based hashing as ClinicalResource, kept separate per subclass so equality never
         * crosses subclass lines.
         */
        override fun hashCode(): Int = uniqueKey.hashCode()

        override fun equals(other: Any?): Boolean =
            other is PayerResource && other.hashCode() == this.hashCode()
    }

    /** Track data attributes associated with healthy behavior from sensors and healthcare inputs. */
    sealed class OMHealthResource : DataType() {

        /** User heart rate in beats per minute */
        object HeartRate : OMHealthResource() {
            override val uniqueKey: String = "HeartRate"
            override val descriptionStringRes: Int = R.string.heart_rate
        }

        /** Systolic and diastolic blood pressure measures in mmHg */
        object BloodPressure : OMHealthResource() {
            override val uniqueKey: String = "BloodPressure"
            override val descriptionStringRes: Int = R.string.blood_pressure
        }

        /** Blood glucose level */
        object BloodGlucose : OMHealthResource() {
            override val uniqueKey: String = "BloodGlucose"
            override val descriptionStringRes: Int = R.string.blood_glucose
        }

        override fun hashCode(): Int = uniqueKey.hashCode()

        override fun equals(other: Any?): Boolean =
            other is OMHealthResource && other.hashCode() == this.hashCode()

        /**
         * Maps the integer form of an MHealthDataType back to its object, the reverse of the
         * MHealth list that DataTypeSerializer writes for OMHealth values.
         */
        companion object {
            // Matches against each stableValue, so a value of
            // MHealthDataType.HEART_RATE.stableValue returns HeartRate; any other integer throws
            // IllegalArgumentException instead of returning null.
            fun fromInt(intRepresentation: Int): OMHealthResource =
                when (intRepresentation) {
                    MHealthDataType.HEART_RATE.stableValue -> OMHealthResource.HeartRate
                    MHealthDataType.BLOOD_PRESSURE.stableValue -> OMHealthResource.BloodPressure
                    MHealthDataType.BLOOD_GLUCOSE.stableValue -> OMHealthResource.BloodGlucose
                    else ->
                        throw IllegalArgumentException(
                            "String ${intRepresentation.toString()} does not map to an OMHealth resource"
                        )
                }
        }
    }

    /** SMART Health Card resources */
    sealed class SHCResource private constructor() : VerifiableRecordResource() {
        /**
         * The card type id is the same InterappHealthCardType.SHC.id for every SHCResource object,
         * so it tells apart SHC from Shlink records but not one SHC subtype from another.
         */
        val vcType = InterappHealthCardType.SHC.id

        /** General SMART Health Card */
        object SHC : SHCResource() {
            override val uniqueKey: String = "SHCResource"
            override val descriptionStringRes: Int = R.string.shc_resource
        }

        /** Lab results related to COVID-19 */
        @Deprecated("Use `SHC`, as SHC subtypes were deprecated")
        object Covid19LabResult : SHCResource() {
            override val uniqueKey: String = "SHCCovid19LabResult"
            override val descriptionStringRes: Int = R.string.shc_covid_19_lab_result
        }

        /** COVID-19 vaccines administered */
        @Deprecated("Use `SHC`, as SHC subtypes were deprecated")
        object Covid19Immunization : SHCResource() {
            override val uniqueKey: String = "SHCCovid19Immunization"
            override val descriptionStringRes: Int = R.string.shc_covid_19_immmunization
        }

        /** Non-COVID-19 immunization records */
        @Deprecated("Use `SHC`, as SHC subtypes were deprecated")
        object Immunization : SHCResource() {
            override val uniqueKey: String = "SHCImmunization"
            override val descriptionStringRes: Int = R.string.shc_immunization
        }
    }

    /**
     * The private constructor keeps the set of Shlink kinds fixed to the objects below, each
     * passing its own InterappHealthCardType id.
     */
    sealed class ShlinkResource private constructor(shlinkType: String) :
        VerifiableRecordResource() {
        /**
         * Holds the card type id given at construction, for example
         * InterappHealthCardType.SHL_IPS.id for IPS.
         */
        val shlinkType = shlinkType

        /** Shlink of the IPS type */
        object IPS : ShlinkResource(InterappHealthCardType.SHL_IPS.id) {
            override val uniqueKey: String = "ShlinkIps"
            override val descriptionStringRes: Int = R.string.shlink_ips
        }

        /** Shlink of the payer type */
        object Payer : ShlinkResource(InterappHealthCardType.SHL_PAYER.id) {
            override val uniqueKey: String = "ShlinkPayer"
            override val descriptionStringRes: Int = R.string.shlink_payer
        }
    }

    /**
     * Builds the "Namespace.Name" string written as data_type; DataType.from parses the two halves
     * back, so a type renamed here must be renamed there too. The final branch is needed to make
     * the when exhaustive, because FHIRResource and VerifiableRecordResource are open abstract
     * classes that other subclasses could extend; such values throw UnknownDataType instead of
     * being serialized.
     */
    private val dataTypeAsString: String
        get() =
            when (this) {
                is ClinicalResource.ProceduresResource -> "ClinicalResource.ProceduresResource"
                is ClinicalResource.CarePlanResource -> "ClinicalResource.CarePlanResource"
                is ClinicalResource.GoalResource -> "ClinicalResource.GoalResource"
                is ClinicalResource.DocumentReferenceResource ->
                    "ClinicalResource.DocumentReferenceResource"
                is ClinicalResource.AllergyIntoleranceResource ->
                    "ClinicalResource.AllergyIntoleranceResource"
                is ClinicalResource.ClinicalVitalsResource ->
                    "ClinicalResource.ClinicalVitalsResource"
                is ClinicalResource.ConditionsResource -> "ClinicalResource.ConditionsResource"
                is ClinicalResource.ImmunizationsResource -> "ClinicalResource.ImmunizationsResource"
                is ClinicalResource.LaboratoryResultsResource ->
                    "ClinicalResource.LaboratoryResultsResource"
                is ClinicalResource.MedicationResource -> "ClinicalResource.MedicationResource"
                is OMHealthResource.BloodGlucose -> "OMHealthResource.BloodGlucose"
                is OMHealthResource.BloodPressure -> "OMHealthResource.BloodPressure"
                is OMHealthResource.HeartRate -> "OMHealthResource.HeartRate"
                is PayerResource.CoverageResource -> "PayerResource.CoverageResource"
                is PayerResource.ExplanationOfBenefitResource ->
                    "PayerResource.ExplanationOfBenefitResource"
                is SHCResource.Covid19Immunization -> "SHCResource.Covid19Immunization"
                is SHCResource.Immunization -> "SHCResource.Immunization"
                is SHCResource.Covid19LabResult -> "SHCResource.Covid19LabResult"
                is SHCResource.SHC -> "SHCResource.SHC"
                is ShlinkResource.IPS -> "ShlinkResource.IPS"
                is ShlinkResource.Payer -> "ShlinkResource.Payer"
                is FHIRResource, is VerifiableRecordResource ->
                    throw InterappException.UnknownDataType(
                        "Underspecified type",
                        "Be more specific on resource type",
                    )
            }

    /**
     * Identity key per object; ClinicalResource, PayerResource and OMHealthResource base hashCode
     * and equals on it.
     */
    abstract val uniqueKey: String

    /**
     * Entry points that produce a DataType from outside data: namespace/name pairs and JSON text.
     */
    companion object {
        /**
         * Two-level lookup keyed first on namespace and then on name, matching case-sensitively
         * the strings dataTypeAsString produces; a known namespace with an unknown name throws
         * inside its branch with both parts in the exception.
         */
        fun from(namespace: String, name: String): DataType {
            when (namespace) {
                "ClinicalResource" -> {
                    return when (name) {
                        "CarePlanResource" -> ClinicalResource.CarePlanResource
                        "ProceduresResource" -> ClinicalResource.ProceduresResource
                        "GoalResource" -> ClinicalResource.GoalResource
                        "DocumentReferenceResource" -> ClinicalResource.DocumentReferenceResource
                        "AllergyIntoleranceResource" -> ClinicalResource.AllergyIntoleranceResource
                        "ClinicalVitalsResource" -> ClinicalResource.ClinicalVitalsResource
                        "ConditionsResource" -> ClinicalResource.ConditionsResource
                        "ImmunizationsResource" -> ClinicalResource.ImmunizationsResource
                        "LaboratoryResultsResource" -> ClinicalResource.LaboratoryResultsResource
                        "MedicationResource" -> ClinicalResource.MedicationResource
                        else -> throw InterappException.UnknownDataType(namespace, name)
                    }
                }
                "PayerResource" ->
                    return when (name) {
                        "CoverageResource" -> PayerResource.CoverageResource
                        "ExplanationOfBenefitResource" -> PayerResource.ExplanationOfBenefitResource
                        else -> throw InterappException.UnknownDataType(namespace, name)
                    }
                "OMHealthResource" ->
                    return when (name) {
                        "HeartRate" -> OMHealthResource.HeartRate
                        "BloodPressure" -> OMHealthResource.BloodPressure
                        "BloodGlucose" -> OMHealthResource.BloodGlucose
                        else -> throw InterappException.UnknownDataType(namespace, name)
                    }
                "SHCResource" ->
                    return when (name) {
                        "Covid19LabResult" -> SHCResource.Covid19LabResult
                        "Covid19Immunization" -> SHCResource.Covid19Immunization
                        "Immunization" -> SHCResource.Immunization
                        "SHC" -> SHCResource.SHC
                        else -> throw InterappException.UnknownDataType(namespace, name)
                    }
                "ShlinkResource" ->
                    return when (name) {
                        "IPS" -> ShlinkResource.IPS
                        "Payer" -> ShlinkResource.Payer
                        else -> throw InterappException.UnknownDataType(namespace, name)
                    }
            }

            // Reached only when namespace matches none of the five branches, since every branch
            // either returns or throws.
            throw InterappException.UnknownDataType(namespace, name)
        }

        /**
         * Builds a fresh Json instance on each call with unknown keys ignored, so messages
         * carrying fields beyond data_type, recordTypes and mHealthDataTypes still decode.
         */
        fun fromJson(jsonString: String): DataType {
            val json =
                Json {
                    // Accept inbound messages that contain unknown fields.
                    ignoreUnknownKeys = true
                }
            // The expected type comes from the return type, so decoding runs through
            // DataTypeSerializer by way of the class annotation.
            return json.decodeFromString(jsonString)
        }
    }

    /**
     * Writes a DataType as a three-field structure and reads it back; only data_type decides which
     * object is returned, while the two lists are written for the receiver's benefit.
     */
    object DataTypeSerializer : KSerializer<DataType> {
        /**
         * Element positions here are the indices 0, 1 and 2 that serialize and deserialize refer
         * to, so the order of these lines must not change.
         */
        override val descriptor: SerialDescriptor =
            buildClassSerialDescriptor("DataType") {
                element<String>("data_type")
                element<List<FHIRRecordType>>(elementName = "recordTypes")
                element<List<MHealthDataType>>(elementName = "mHealthDataTypes")
            }

        /**
         * List serializers built once and shared by serialize and deserialize for fields 1 and 2.
         */
        val fhirRecordListSerializer = ListSerializer(FHIRRecordType.serializer())
        val mHealthDataTypeSerializer = ListSerializer(MHealthDataType.serializer())

        override fun serialize(encoder: Encoder, value: DataType) {
            // Only FHIR resources carry record types; for example MedicationResource gives
            // [MedicationOrders, MedicationStatements, MedicationRequests], while OMHealth and
            // verifiable records give an empty list.
            val recordTypes: List<FHIRRecordType> =
                when (value) {
                    is FHIRResource -> value.recordTypes.toList()
                    is OMHealthResource -> listOf()
                    is VerifiableRecordResource -> listOf()
                }

            // An OMHealth value becomes a one-element list, such as HeartRate giving [HEART_RATE];
            // every other kind gives an empty list. Both whens are exhaustive without else because
            // FHIRResource, OMHealthResource and VerifiableRecordResource are the only direct
            // subclasses of sealed DataType.
            val mHealthDataTypes: List<MHealthDataType> =
                when (value) {
                    is FHIRResource -> listOf()
                    is OMHealthResource ->
                        listOf(
                            when (value) {
                                OMHealthResource.BloodPressure ->
                                    MHealthDataType.BLOOD_PRESSURE
                                OMHealthResource.BloodGlucose ->
                                    MHealthDataType.BLOOD_GLUCOSE
                                OMHealthResource.HeartRate -> MHealthDataType.HEART_RATE
                            }
                        )
                    is VerifiableRecordResource -> listOf()
                }

            // All three fields are always written, even when a list is empty, which keeps the
            // require check in deserialize satisfied for output produced here.
            encoder.encodeStructure(descriptor) {
                // Throws UnknownDataType here if the value is a subclass that dataTypeAsString
                // does not name.
                encodeStringElement(descriptor, index = 0, value.dataTypeAsString)
                encodeSerializableElement(descriptor, 1, fhirRecordListSerializer, recordTypes)
                encodeSerializableElement(
                    descriptor,
                    2,
                    mHealthDataTypeSerializer,
                    mHealthDataTypes,
                )
            }
        }

        /**
         * Reads the fields in whatever order the input gives them, then resolves the type once the
         * structure is exhausted.
         */
        override fun deserialize(decoder: Decoder): DataType {
            // Declared outside decodeStructure so the result set inside the lambda is still
            // visible after the structure has been closed.
            var type: DataType? = null

            decoder.decodeStructure(descriptor) {
                var dataType: String? = null
                var recordTypes: List<FHIRRecordType>? = null
                var mHealthDataType: List<MHealthDataType>? = null
                // Labelled so the DECODE_DONE branch can leave this loop from inside the nested
                // when.
                loop@ while (true) {
                    // decodeElementIndex returns the descriptor position of the next field present
                    // in the input, or DECODE_DONE once none remain.
                    when (val index = decodeElementIndex(descriptor)) {
                        0 -> {
                            dataType = decodeStringElement(descriptor, index = 0)
                        }
                        1 ->
                            recordTypes =
                                decodeSerializableElement(descriptor, 1, fhirRecordListSerializer)
                        2 ->
                            mHealthDataType =
                                decodeSerializableElement(
                                    descriptor,
                                    2,
                                    mHealthDataTypeSerializer,
                                )
                        // All present fields have been read; the type is resolved only now, so
                        // field order in the input does not matter.
                        CompositeDecoder.DECODE_DONE -> {
                            // Throws IllegalArgumentException when data_type is absent or when
                            // both lists are absent; one list, even empty, is enough.
                            require(dataType != null && !(recordTypes == null && mHealthDataType == null))
                            // For example "OMHealthResource.HeartRate" splits into
                            // ["OMHealthResource", "HeartRate"] and goes to from; a string with no
                            // dot or with two dots gives a size other than 2 and throws
                            // IllegalStateException.
                            val dataTypeStringComponents = dataType!!.split(".")
                            when (dataTypeStringComponents.size) {
                                2 -> {
                                    type =
                                        DataType.from(
                                            dataTypeStringComponents.get(0),
                                            dataTypeStringComponents.get(1),
                                        )
                                    // Leaving the loop lets decodeStructure finish the structure;
                                    // it is the only exit that does not throw.
                                    break@loop
                                }
                                else ->
                                    throw IllegalStateException(
                                        "Unexpected data type: ${dataType}"
                                    )
                            }
                        }
                        else -> throw IllegalStateException("Unexpected index: $index")
                    }
                }
            }
            // Cannot be null here, because the only way out of the loop is the break right after
            // type is assigned.
            return type!!
        }
    }

    /**
     * Uses the default Json configuration and DataTypeSerializer; fromJson reads this output back
     * by splitting data_type and passing the parts to from.
     */
    fun toJson(): String = Json.encodeToString(this)
}
