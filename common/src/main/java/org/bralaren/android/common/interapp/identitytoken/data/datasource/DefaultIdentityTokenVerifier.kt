/*
 * Checks a JWT with the app attestation service and throws IdentityTokenVerificationFailed when
 * the service reports it invalid; returning normally means it passed.
 */
package org.bralaren.android.common.interapp.identitytoken.data.datasource

import org.bralaren.android.common.supportserviceclients.appattestationservice.AppAttestationServiceClient
import timber.log.Timber

class DefaultIdentityTokenVerifier(private val appAttestationServiceClient: AppAttestationServiceClient): IdentityTokenVerifier {
    override suspend fun verify(jwt: String) {
        // Exceptions from the service client are not caught here and reach the caller unchanged.
        val verified = appAttestationServiceClient.verify(jwt)
        Timber.d("Verified? $verified")
        if (!verified) {
            throw IdentityTokenVerifierException.IdentityTokenVerificationFailed("Invalid identity token")
        }
    }
}
