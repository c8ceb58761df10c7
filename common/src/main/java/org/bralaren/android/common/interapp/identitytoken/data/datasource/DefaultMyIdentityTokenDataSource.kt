/*
 * Obtains this app's own identity token from the attestation service by sending a public key given
 * as JSON.
 */
package org.bralaren.android.common.interapp.identitytoken.data.datasource

import org.bralaren.android.common.supportserviceclients.appattestationservice.AppAttestationServiceClient
import timber.log.Timber

class DefaultMyIdentityTokenDataSource(private val appAttestationServiceClient: AppAttestationServiceClient):
    MyIdentityTokenDataSource {
    override suspend fun getMyIdentityToken(publicKeyJson: String): String {
        return try {
            appAttestationServiceClient.fetchIdentityToken(publicKeyJson)
        } catch (throwable: Throwable) {
            Timber.e(throwable, "DefaultMyIdentityTokenDataSource getMyIdentityToken error")
            throw IdentityTokenError.TokenMissing()
        }
    }
}
