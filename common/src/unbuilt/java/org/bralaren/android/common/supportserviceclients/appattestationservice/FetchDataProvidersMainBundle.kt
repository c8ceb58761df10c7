/*
 * A function object that takes the continuation for a page of provider directory entries and
 * returns the callback built by the companion's generateProviderBundleCallback.
 */
package org.bralaren.android.common.supportserviceclients.appattestationservice

import kotlin.coroutines.Continuation
import org.bralaren.android.common.supportserviceclients.PaginatedResponseBundle
import org.bralaren.android.common.supportserviceclients.ServiceCallback

internal class FetchDataProvidersMainBundle(
  private val companion: AppAttestationServiceClient.Companion
) :((Continuation<PaginatedResponseBundle<ProviderDirectoryEntry>>) -> (ServiceCallback<PaginatedResponseBundle<ProviderDirectoryEntry>>)) {
  /**
   * It adds no logic of its own, so callback construction depends entirely on the companion.
   */
  override fun invoke(p1: Continuation<PaginatedResponseBundle<ProviderDirectoryEntry>>) =
    companion.generateProviderBundleCallback(p1)
}
