/*
 * Fetches an app's identity token through the service client, then passes it to the verifier
 * before returning it, so callers only receive tokens that passed verification.
 */
package org.bralaren.android.common.interapp.identitytoken.data.datasource

import android.content.Context
import org.bralaren.android.common.interapp.identitytoken.service.IdentityTokenServiceClient

class DefaultAppIdentityTokenDataSource(private val identityTokenServiceClient: IdentityTokenServiceClient, private val identityTokenVerifier: IdentityTokenVerifier) :
    AppIdentityTokenDataSource {
    override suspend fun getAppIdentityToken(context: Context, appId: String): String {
        val result = try {
            identityTokenServiceClient.getAppIdentityToken(context, appId) ?: throw IdentityTokenError.TokenMissing()
        } catch (ex: Throwable) {
            throw IdentityTokenError.TokenMissing()
        }
        // This call sits outside the try, so a failed check reaches the caller as the verifier's
        // own exception, not TokenMissing.
        identityTokenVerifier.verify(result)
        return result;
    }
}
