/*
 * Looks up sites for one provider ID through the shared paging helper and site bundle parser. It
 * returns the page's results and rethrows any failure after logging it.
 */
package org.bralaren.android.common.supportserviceclients.appattestationservice

import org.bralaren.android.common.supportserviceclients.PaginatedResponseBundle
import timber.log.Timber

internal suspend fun AppAttestationServiceClient.fetchSitesByProviderIdBundle(
    providerId: String
) : List<SiteDirectoryEntry> {
    try {

        var queryParameters: MutableList<Pair<String, String>> = mutableListOf<Pair<String, String>>()

        // Unlike the invitation code, the ID is sent as given, without trimming.
        queryParameters.add(Pair("provider_id", providerId))

        val sitesBundle = fetchPage(
            queryParameters,
            pathSuffix = "sites_with_providers_by_provider_id",
            AppAttestationServiceClient.Companion::generateSiteBundleCallback
        ) as PaginatedResponseBundle<SiteDirectoryEntry>

        return sitesBundle.results
    } catch (t: Throwable) {
        Timber.w(t, "An exception occurred fetchSites by Provider ID")
        throw t;
    }
}
