/*
 * Searches the site directory through the client's paging helper. The filters become an ordered
 * list of query pairs, and the sites_with_providers endpoint is requested with the site bundle
 * parser. Only the results of the requested page are returned, and any failure is logged and
 * rethrown unchanged.
 */
package org.bralaren.android.common.supportserviceclients.appattestationservice

import org.bralaren.android.common.supportserviceclients.PaginatedResponseBundle
import timber.log.Timber

internal suspend fun AppAttestationServiceClient.fetchSitesBundle(
    dataProviderTypes: List<String>,
    supportsSHC: Boolean,
    pageSize: Int,
    searchQueryString: String,
    pageNumber: Int

) : List<SiteDirectoryEntry> {
    try {

        var queryParameters: MutableList<Pair<String, String>> = mutableListOf<Pair<String, String>>()

        // The provider_data_types filter is left out when the list is empty; otherwise ["a", "b"]
        // is sent as "a,b".
        if (dataProviderTypes.isNotEmpty()) {
            var providerDatatypeParameter = dataProviderTypes.joinToString(separator = ",")
            queryParameters.add(Pair("provider_data_types", providerDatatypeParameter))
        }
        queryParameters.add(Pair("supports_shc", supportsSHC.toString()))
        queryParameters.add(Pair("page_size", pageSize.toString()))
        // The search text is trimmed, so "  clinic " becomes "clinic", and a blank query is still
        // sent with an empty value.
        queryParameters.add(Pair("query", searchQueryString.trim()))
        queryParameters.add(Pair("page_number", pageNumber.toString()))

        val sitesBundle = fetchPage(
            queryParameters,
            pathSuffix = "sites_with_providers",
            AppAttestationServiceClient.Companion::generateSiteBundleCallback
        ) as PaginatedResponseBundle<SiteDirectoryEntry>

        return sitesBundle.results
    } catch (t: Throwable) {
        Timber.w(t, "An exception occurred fetchSites")
        throw t;
    }
}
