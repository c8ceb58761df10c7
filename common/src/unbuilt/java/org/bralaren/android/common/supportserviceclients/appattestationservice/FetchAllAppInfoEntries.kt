/*
 * Collects every AppInfoEntry changed since a date by fetching the first client_applications page
 * and following each page's next URL until one has none, then joining all results in fetch order.
 */
package org.bralaren.android.common.supportserviceclients.appattestationservice

import java.util.Date
import timber.log.Timber

internal suspend fun AppAttestationServiceClient.fetchAllAppInfoEntries(modifiedSince: Date): List<AppInfoEntry>{
    return try {
        // download all bundles in succession, following each "next" URL
        val mainBundle = fetchMainBundle("client_applications", modifiedSince, AppAttestationServiceClient.Companion::generateAppInfoEntryBundleCallback)
        val allBundles  = mutableListOf(mainBundle)

        var next = mainBundle.next
        while (next != null) {
            val bundle = fetchBundleByUrl(next, AppAttestationServiceClient.Companion::generateAppInfoEntryBundleCallback)
            allBundles.add(bundle)
            next = bundle.next
        }

        // For example, a main bundle with 2 results and a next page with 3 gives 5 entries, the
        // main ones first.
        allBundles.map { it.results }.flatten()
    } catch (e: Throwable) {
        // Logged and rethrown, so callers still see the failure.
        Timber.w(e, "An exception occurred")
        throw e
    }
}
