/*
 * Supplies identity tokens, for this app and for other apps by id, from an in-memory per-app
 * cache. It falls back to a data source when no token is cached or the cached one is close to
 * expiry. Both getters use isValid on a cached token; on a miss they fetch a new token and store
 * it under the app id, replacing any older entry. This app's own token is requested by first
 * serializing the master public keyset to JSON and handing that to its data source.
 */
package org.bralaren.android.common.interapp.identitytoken.data.repository

import android.content.Context
import com.nimbusds.jwt.SignedJWT
import java.util.Date
import org.bralaren.android.common.interapp.InterappException
import org.bralaren.android.common.interapp.identitytoken.data.datasource.AppIdentityTokenDataSource
import org.bralaren.android.common.interapp.identitytoken.data.datasource.MyIdentityTokenDataSource
import org.bralaren.android.common.interapp.keystore.MasterKeyProvider
import org.bralaren.android.common.util.CryptoHelpers

internal class DefaultIdentityTokenRepository(private val myAppId: String,
                                              private val myIdentityTokenDataSource: MyIdentityTokenDataSource,
                                              private val appIdentityTokenDataSource: AppIdentityTokenDataSource,
                                              private val masterKeyProvider: MasterKeyProvider) : IdentityTokenRepository {

    companion object {
        /**
         * Margin in milliseconds: 5 * 60 * 1000 = 300000 ms.
         */
        const val adjustment = 5L*60L*1000L /*five minutes*/

    }

    private fun isValid(identityToken: String): Boolean {
        val claims = SignedJWT.parse(identityToken).jwtClaimsSet
        // A token with no exp claim throws rather than returning false, so the calling getter
        // fails instead of refetching.
        val expiration = claims.expirationTime
            ?: throw InterappException.InvalidJWTClaim("Identity tokens require an expiration")

        // Tokens that expire within the next five minutes are treated as already expired,
        // so a fresh one is fetched instead.
        val adjustedExpiration = Date(expiration.time - adjustment)
        // Example: a token expiring 4 minutes from now has an adjusted expiry 1 minute in the
        // past, so this returns false and a fresh token is fetched.
        return adjustedExpiration.after(Date())
    }

    /**
     * Keyed by app id; this app's own token is stored under myAppId in the same map.
     */
    private var identityTokenMap: Map<String, String> = mapOf()

    private fun getCachedIdentityToken(appId: String): String?
    = identityTokenMap[appId]
    private fun setCachedIdentityToken(appId: String, identityToken: String) {
        // Builds a new map in which an existing entry for appId is overwritten.
        identityTokenMap += mapOf(appId to identityToken)
    }

    override suspend fun getMyIdentityToken(): String {
        val identityToken = getCachedIdentityToken(myAppId)
        // isValid runs only when a cached token exists, thanks to short-circuit evaluation.
        if (identityToken != null && isValid(identityToken))
            return identityToken
        else {
            val masterPublicKeysetHandle = masterKeyProvider.getMasterPublicKeysetHandle()
            val masterPublicKeyJson = CryptoHelpers.serializePublicKeysetHandleToJsonString(masterPublicKeysetHandle)
            val fetchedIdentityToken =  myIdentityTokenDataSource.getMyIdentityToken(
                masterPublicKeyJson)
            setCachedIdentityToken(myAppId, fetchedIdentityToken)
            return fetchedIdentityToken
        }
    }

    override suspend fun getAppIdentityToken(context: Context, appId: String): String {
        val identityToken = getCachedIdentityToken(appId)
        return if (identityToken != null && isValid(identityToken)){
            identityToken
        }else{
            // The context is passed straight through to the data source.
            val fetchedIdentityToken =  appIdentityTokenDataSource.getAppIdentityToken(context, appId)
            setCachedIdentityToken(appId, fetchedIdentityToken)
            fetchedIdentityToken
        }
    }

}
