/*
 * Carries an identity token inside a Bundle, writing and reading it under one shared key so the
 * sending and receiving sides agree.
 */
package org.bralaren.android.common.interapp.identitytoken.service

import android.os.Bundle

data class IdentityTokenResponse(
    val identityToken: String,
) {
    companion object {
        private const val IDENTITY_TOKEN = "IDENTITY_TOKEN"

        fun fromBundle(
            bundle: Bundle
        ): IdentityTokenResponse? {
            // A bundle without the key yields null instead of a response.
            val identityToken = bundle.getString(IDENTITY_TOKEN)
                ?: return null

            return IdentityTokenResponse(identityToken)
        }
    }

    fun toBundle(): Bundle {
        return Bundle().apply {
            putString(IDENTITY_TOKEN, identityToken)
        }
    }
}
