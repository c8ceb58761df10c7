/*
 * Suspending wrapper that rejects an invalidated client, then runs the fetch on the client's
 * ioDispatcher.
 */
package org.bralaren.android.common.supportserviceclients.appattestationservice

import java.util.Date
import kotlinx.coroutines.withContext

private suspend fun AppAttestationServiceClient.fetchAppInfoEntriesSuspend(modifiedSince: Date?): List<AppInfoEntry> {
  // The check runs before the dispatcher switch, so an invalidated client fails without starting
  // any fetch.
  if (this.invalidated) {
    throw Exception("invalidated")
  }
  return withContext(this.ioDispatcher) {
    fetchAppInfoEntriesInIo(modifiedSince)
  }
}
