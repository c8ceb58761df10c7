/*
 * Contract for fetching this app's own identity token from a public key.
 */
package org.bralaren.android.common.interapp.identitytoken.data.datasource

interface MyIdentityTokenDataSource {
    suspend fun getMyIdentityToken(publicKeyJson: String): String
}
