/*
 * Sealed error family for failed token verification, kept separate from IdentityTokenError.
 */
package org.bralaren.android.common.interapp.identitytoken.data.datasource

sealed class IdentityTokenVerifierException(message : String?) : Exception(message) {
    class IdentityTokenVerificationFailed(message: String?): IdentityTokenVerifierException(message)
}
