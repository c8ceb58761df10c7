/*
 * Contract for fetching another app's identity token by its app id.
 */
package org.bralaren.android.common.interapp.identitytoken.data.datasource

import android.content.Context

interface AppIdentityTokenDataSource {
    suspend fun getAppIdentityToken(context: Context, appId: String): String;
}
