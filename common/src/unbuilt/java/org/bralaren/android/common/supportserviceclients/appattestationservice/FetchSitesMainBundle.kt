package org.bralaren.android.common.supportserviceclients.appattestationservice

import kotlin.coroutines.Continuation
import org.bralaren.android.common.supportserviceclients.PaginatedResponseBundle
import org.bralaren.android.common.supportserviceclients.ServiceCallback

/**
  * Generate a callback for a main bundle of sites
  */
internal class FetchSitesMainBundle(
    private val companion:AppAttestationServiceClient.Companion
):(Continuation<PaginatedResponseBundle<SiteDirectoryEntry>>) -> ServiceCallback<PaginatedResponseBundle<SiteDirectoryEntry>> {
    /**
      * Create the site bundle callback for the given continuation
      */
    override fun invoke(
        continuation:Continuation<PaginatedResponseBundle<SiteDirectoryEntry>>
    ):ServiceCallback<PaginatedResponseBundle<SiteDirectoryEntry>> {
        // Builds the same callback that FetchSitesNextBundle uses, so the first page and later
        // pages of sites decode alike.
        return companion.generateSiteBundleCallback(continuation)
    }
}
