/*
 * Looks up sites for an invitation code through the same paging helper and site bundle parser as
 * the general search. The trimmed code is sent as the only query parameter. The page's results are
 * returned, and failures are logged and rethrown.
 */
package org.bralaren.android.common.supportserviceclients.appattestationservice

import org.bralaren.android.common.supportserviceclients.PaginatedResponseBundle
import timber.log.Timber

internal suspend fun AppAttestationServiceClient.fetchSitesByInvitationCodeBundle(
    invitationCode: String
) : List<SiteDirectoryEntry> {
    try {

        var queryParameters: MutableList<Pair<String, String>> = mutableListOf<Pair<String, String>>()

        // Trimming keeps stray spaces from a pasted code out of the request.
        queryParameters.add(Pair("invitation_code", invitationCode.trim()))

        val sitesBundle = fetchPage(
            queryParameters,
            pathSuffix = "sites_with_providers_by_invitation_code",
            AppAttestationServiceClient.Companion::generateSiteBundleCallback
        ) as PaginatedResponseBundle<SiteDirectoryEntry>

        return sitesBundle.results
    } catch (t: Throwable) {
        Timber.w(t, "An exception occurred fetchSites by Invitation Code")
        throw t;
    }
}
