/*
 * Fetches the issuer directory bundle from one fixed endpoint through the given client.
 */
package org.bralaren.android.common.supportserviceclients.appattestationservice

import org.bralaren.android.common.supportserviceclients.PaginatedResponseBundle

internal class IssuerBundleFetch(
    private val client: AppAttestationServiceClient,
    private val directoryEndpoint: String
) {
    /**
     * The operator invoke lets an instance be called like a function. The companion method
     * reference supplies the issuer bundle callback that fetchBundleByUrl uses.
     */
    suspend operator fun invoke(): PaginatedResponseBundle<IssuerDirectoryEntry> {
        return client.fetchBundleByUrl(
            directoryEndpoint,
            AppAttestationServiceClient.Companion::generateIssuerBundleCallback
        )
    }
}
