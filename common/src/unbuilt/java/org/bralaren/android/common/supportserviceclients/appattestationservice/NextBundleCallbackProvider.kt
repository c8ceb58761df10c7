/*
 * Produces the ServiceCallback for a following page of issuer directory entries by handing the
 * waiting coroutine's continuation to the companion's generateIssuerBundleCallback. It therefore
 * returns the same kind of callback that MainBundleCallbackProvider builds, and it holds only the
 * companion reference.
 */
package org.bralaren.android.common.supportserviceclients.appattestationservice

import kotlin.coroutines.Continuation
import org.bralaren.android.common.supportserviceclients.PaginatedResponseBundle
import org.bralaren.android.common.supportserviceclients.ServiceCallback

/**
 * Provider that generates next issuers bundle callbacks.
 */
internal class NextBundleCallbackProvider(
    private val companion: AppAttestationServiceClient.Companion,
):
    (Continuation<PaginatedResponseBundle<IssuerDirectoryEntry>>) -> ServiceCallback<PaginatedResponseBundle<IssuerDirectoryEntry>> {
    override fun invoke(continuation: Continuation<PaginatedResponseBundle<IssuerDirectoryEntry>>)
    : ServiceCallback<PaginatedResponseBundle<IssuerDirectoryEntry>> {
        val companion = companion
        return companion.generateIssuerBundleCallback(continuation)
    }
}
