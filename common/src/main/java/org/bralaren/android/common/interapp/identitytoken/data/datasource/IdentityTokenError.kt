/*
 * Errors raised when an identity token cannot be obtained; TokenMissing carries an optional
 * message.
 */
package org.bralaren.android.common.interapp.identitytoken.data.datasource

sealed class IdentityTokenError(message: String?): Exception(message) {
    class TokenMissing(message: String? = null): IdentityTokenError(message)
}
