/*
 * A function object that maps a continuation for a provider directory page to a callback from the
 * companion's generateProviderBundleCallback.
 */
package org.bralaren.android.common.supportserviceclients.appattestationservice

import kotlin.coroutines.Continuation
import org.bralaren.android.common.supportserviceclients.PaginatedResponseBundle
import org.bralaren.android.common.supportserviceclients.ServiceCallback

internal class FetchDataProvidersNextBundle(
  private val companion: AppAttestationServiceClient.Companion
) :((Continuation<PaginatedResponseBundle<ProviderDirectoryEntry>>) -> (ServiceCallback<PaginatedResponseBundle<ProviderDirectoryEntry>>)) {
  /**
   * Its body is identical to FetchDataProvidersMainBundle's, so both produce callbacks the same
   * way.
   */
  override fun invoke(p1: Continuation<PaginatedResponseBundle<ProviderDirectoryEntry>>) =
    companion.generateProviderBundleCallback(p1)
}
