/*
 * Sealed base for sample results; each subclass narrows resourceType to its own DataType subtype.
 */
package org.bralaren.android.common.interapp.dataquery.response

import org.bralaren.android.common.interapp.scope.DataType

sealed class SampleDataQueryResult: DataQueryResult {
    abstract val resourceType: DataType
    abstract val json: String //original data, re-encoded in json
}
