/*
 * Wraps generateIssuerBundleCallback of a given companion as an explicit function object. It has
 * the same shape as the method reference that IssuerBundleFetch passes to fetchBundleByUrl.
 */
package org.bralaren.android.common.supportserviceclients.appattestationservice

import org.bralaren.android.common.http.ServiceCallback
import org.bralaren.android.common.supportserviceclients.PaginatedResponseBundle
import kotlin.coroutines.Continuation

internal class MainBundleCallbackReference(private val receiver: AppAttestationServiceClient.Companion) :
    (Continuation<PaginatedResponseBundle<IssuerDirectoryEntry>>) -> ServiceCallback<PaginatedResponseBundle<IssuerDirectoryEntry>> {
    /**
     * Forwards the continuation unchanged, so the returned callback is whatever the companion
     * builds for it.
     */
    override fun invoke(p0: Continuation<PaginatedResponseBundle<IssuerDirectoryEntry>>): ServiceCallback<PaginatedResponseBundle<IssuerDirectoryEntry>> {
        return receiver.generateIssuerBundleCallback(p0)
    }
}
