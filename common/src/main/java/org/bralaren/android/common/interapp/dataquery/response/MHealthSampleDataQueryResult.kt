/*
 * Carries one sample whose type is an OMHealthResource, keeping the original JSON beside a
 * converted copy and a raw Long creation value.
 */
package org.bralaren.android.common.interapp.dataquery.response

import java.util.UUID

import org.bralaren.android.common.interapp.scope.DataType

data class MHealthSampleDataQueryResult(
        override val resourceType: DataType.OMHealthResource,
        override val json: String,
        val chId: UUID, //Common Health Id
        val convertedOpenMHealthJson : String,
        val createDateRaw : Long
) : SampleDataQueryResult()
