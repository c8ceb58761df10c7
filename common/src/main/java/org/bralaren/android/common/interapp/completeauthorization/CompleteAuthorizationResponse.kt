/*
 * Holds the complete-authorization response JWT string and moves it into and out of a Bundle under
 * one private key.
 */
package org.bralaren.android.common.interapp.completeauthorization

import android.os.Bundle

data class CompleteAuthorizationResponse(val completeAuthResponseJWT: String) {

    fun toBundle(): Bundle {
        val bundle = Bundle()
        bundle.putString(EXTRA_COMPLETE_AUTH_RESPONSE_JWT, completeAuthResponseJWT)
        return bundle
    }

    companion object {
        private const val EXTRA_COMPLETE_AUTH_RESPONSE_JWT = "COMPLETE_AUTH_RESPONSE_JWT"

        /**
         * Returns null instead of throwing when the key is absent, so callers must handle a
         * missing response themselves.
         */
        fun fromBundle(bundle: Bundle): CompleteAuthorizationResponse? {
            return bundle.getString(EXTRA_COMPLETE_AUTH_RESPONSE_JWT)?.run {
                CompleteAuthorizationResponse(this)
            }
        }
    }
}
