/*
 * Gathers all AppInfoEntry records modified since a date by paging: the first bundle comes from
 * client_applications, each later one from the previous bundle's next URL, until next is null.
 */
package org.bralaren.android.common.supportserviceclients.appattestationservice

import java.util.Date
import timber.log.Timber

private suspend fun AppAttestationServiceClient.fetchAppInfoEntriesCoroutine(
    modifiedSince: Date,
): List<AppInfoEntry> {
    try {
        val firstBundle = fetchMainBundle(
            "client_applications",
            modifiedSince,
            AppAttestationServiceClient.Companion::generateAppInfoEntryBundleCallback
        )
        val allBundles = mutableListOf(firstBundle)
        var currentBundle = firstBundle
        while (currentBundle.next != null) {
            currentBundle = fetchBundleByUrl(
                currentBundle.next!!,
                AppAttestationServiceClient.Companion::generateAppInfoEntryBundleCallback
            )
            allBundles.add(currentBundle)
        }
        // Results are concatenated in page order.
        return allBundles.map { it.results }.flatten()
    } catch (throwable: Throwable) {
        // Logged, then rethrown unchanged to the caller.
        Timber.w(throwable, "An exception occurred")
        throw throwable
    }
}
