/*
 * Contract for checking a JWT; implementations signal rejection by throwing.
 */
package org.bralaren.android.common.interapp.identitytoken.data.datasource

interface IdentityTokenVerifier {
    suspend fun verify(jwt: String)
}
