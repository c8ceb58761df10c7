package org.bralaren.android.common.supportserviceclients.appattestationservice

import kotlin.coroutines.Continuation
import org.bralaren.android.common.supportserviceclients.PaginatedResponseBundle
import org.bralaren.android.common.supportserviceclients.ServiceCallback

/**
  * Generate a callback for a next bundle of sites
  */
internal class FetchSitesNextBundle(
    private val companion:AppAttestationServiceClient.Companion
):(Continuation<PaginatedResponseBundle<SiteDirectoryEntry>>) -> ServiceCallback<PaginatedResponseBundle<SiteDirectoryEntry>> {
    /**
      * Create the site bundle callback for the given continuation
      */
    override fun invoke(
        continuation:Continuation<PaginatedResponseBundle<SiteDirectoryEntry>>
    ):ServiceCallback<PaginatedResponseBundle<SiteDirectoryEntry>> {
        // Builds the same callback that FetchSitesMainBundle uses, so later pages decode exactly
        // like the first page.
        return companion.generateSiteBundleCallback(continuation)
    }
}
