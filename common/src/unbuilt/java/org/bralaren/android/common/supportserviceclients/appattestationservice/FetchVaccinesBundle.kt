/*
 * Fetches a paginated bundle of vaccine entries from the given URL by delegating to
 * fetchBundleByUrl with generateVaccineBundleCallback passed by reference.
 */
package org.bralaren.android.common.supportserviceclients.appattestationservice

import org.bralaren.android.common.supportserviceclients.PaginatedResponseBundle

internal suspend fun AppAttestationServiceClient.fetchVaccinesBundle(
    url: String
): PaginatedResponseBundle<VaccineEntry> {
    return fetchBundleByUrl(url, AppAttestationServiceClient.Companion::generateVaccineBundleCallback)
}
