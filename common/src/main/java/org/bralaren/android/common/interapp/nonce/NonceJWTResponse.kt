/*
 * Carries a nonce JWT string through a Bundle under one private key; CommonHealth answers both
 * the nonce request and the close-connection request with it.
 */
package org.bralaren.android.common.interapp.nonce

import android.os.Bundle

data class NonceJWTResponse(val nonceJWT: String) {

    fun toBundle(): Bundle = Bundle().apply { putString(EXTRA_NONCE_JWT, nonceJWT) }

    companion object {
        private const val EXTRA_NONCE_JWT = "NONCE_JWT"

        /** Returns null when the bundle holds no nonce JWT. */
        fun fromBundle(bundle: Bundle): NonceJWTResponse? =
            bundle.getString(EXTRA_NONCE_JWT)?.let { NonceJWTResponse(it) }
    }
}
