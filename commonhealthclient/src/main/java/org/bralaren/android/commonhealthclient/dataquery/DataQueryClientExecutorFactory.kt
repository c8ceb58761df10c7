/*
 * Chooses the executor for a data query by its version and passes the query, auth state and
 * logging flag to its constructor.
 */
package org.bralaren.android.commonhealthclient.dataquery

import org.bralaren.android.common.interapp.dataquery.request.DataQuery
import org.bralaren.android.commonhealthclient.dataquery.v1.DefaultDataQueryClientExecutorV1
import org.bralaren.android.commonhealthclient.state.InterappServiceAuthState

internal class DataQueryClientExecutorFactory {
    fun executor(
        dataQuery: DataQuery,
        authState: InterappServiceAuthState,
        loggingEnabled: Boolean
    ): DataQueryClientExecutor {
        // There is no else branch, so this when must cover every DataQuery.Version, and a new
        // version needs its own branch here.
        return when (dataQuery.version) {
            DataQuery.Version.v1 -> DefaultDataQueryClientExecutorV1(
                dataQuery, authState, loggingEnabled
            )
        }
    }
}
