/*
 * STAND-IN for the CommonHealth app (see README): the health records it holds. The run adds
 * records here; DataQueryResponseProvider serves them, filtered by each data query.
 */
package org.bralaren.android.phr.service.interapp.dataquery

import java.util.Date
import java.util.UUID
import org.bralaren.android.common.interapp.scope.DataType

/**
 * One record: a FHIR resource or an OpenMHealth measure, dated [date], last fetched or changed at
 * [fetched]. A [deleted] record only shows in record updates, as a deletion.
 */
data class CommonHealthRecord(
    val chId: UUID,
    val dataType: DataType,
    val json: String,
    val date: Date,
    val fetched: Date = date,
    val deleted: Boolean = false,
    val displayText: String = "",
    val secondaryDisplayText: String = "",
    val fhirVersion: String = "R4"
)

object CommonHealthRecords {
    val records: MutableList<CommonHealthRecord> = java.util.Collections.synchronizedList(mutableListOf())
}
