/*
 * Carries one auth launch request URI string through a Bundle, which is written and read back
 * under the same private key.
 */
package org.bralaren.android.common.interapp.singleauthorization

import android.os.Bundle

/**
 * Represents a response carrying the auth launch request URI.
 */
data class SingleAuthorizationResponse(
    val authLaunchRequestUri: String
) {
    fun toBundle(): Bundle = Bundle().apply {
        putString(AUTH_LAUNCH_REQUEST_URI, authLaunchRequestUri)
    }

    companion object {
        private const val AUTH_LAUNCH_REQUEST_URI = "AUTH_LAUNCH_REQUEST_URI"
        /**
         * Returns null when the bundle holds no string under that key, rather than building a
         * response with an empty URI.
         */
        fun fromBundle(bundle: Bundle): SingleAuthorizationResponse? =
            bundle.getString(AUTH_LAUNCH_REQUEST_URI)?.let { authLaunchRequestUri ->
                SingleAuthorizationResponse(authLaunchRequestUri)
            }
    }
}
