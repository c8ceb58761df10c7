/*
 * Reports a change to one record, keyed by UUID: an upsert or a deletion, with its Date.
 */
package org.bralaren.android.common.interapp.dataquery.response

import java.util.Date
import java.util.UUID

data class RecordUpdateQueryResult(
    val CHRecordId: UUID,
    val updateType: UpdateType,
    val date: Date
) : DataQueryResult {
    enum class UpdateType {
        UPDATE_OR_INSERT, DELETION
    }
}
