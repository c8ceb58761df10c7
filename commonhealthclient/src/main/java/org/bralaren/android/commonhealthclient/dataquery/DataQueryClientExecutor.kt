/*
 * Contract for query executors: signResponseUri may yield null, and execute turns a query response
 * Uri into results.
 */
package org.bralaren.android.commonhealthclient.dataquery

import android.content.Context
import android.net.Uri
import org.bralaren.android.common.interapp.dataquery.response.DataQueryResult

interface DataQueryClientExecutor {
    suspend fun signResponseUri(uri: Uri): Uri?
    suspend fun execute(queryResponseUri: Uri, context: Context): List<DataQueryResult>
}
