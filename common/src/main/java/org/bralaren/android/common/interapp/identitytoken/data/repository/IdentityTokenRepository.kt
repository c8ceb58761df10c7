/*
 * Declares suspending calls that return identity tokens as strings, either this app's own or one
 * for a given app id.
 */
package org.bralaren.android.common.interapp.identitytoken.data.repository

import android.content.Context

interface IdentityTokenRepository {
    suspend fun getMyIdentityToken(): String
    /**
     * Needs a Context in addition to the app id, unlike getMyIdentityToken.
     */
    suspend fun getAppIdentityToken(context: Context, appId: String): String
}
