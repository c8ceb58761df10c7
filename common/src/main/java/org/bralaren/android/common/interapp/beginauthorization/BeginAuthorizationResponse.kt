/*
 * Carries CommonHealth's answer to a begin-authorization request through a Bundle: the launch
 * request token that the client puts into the uri opening CommonHealth's consent screen.
 */
package org.bralaren.android.common.interapp.beginauthorization

import android.os.Bundle

data class BeginAuthorizationResponse(val authorizationLaunchRequestJWT: String) {

    fun toBundle(): Bundle = Bundle().apply { putString(EXTRA_AUTH_LAUNCH_REQUEST_JWT, authorizationLaunchRequestJWT) }

    companion object {
        private const val EXTRA_AUTH_LAUNCH_REQUEST_JWT = "AUTH_LAUNCH_REQUEST_JWT"

        /** Returns null when the bundle holds no launch request token. */
        fun fromBundle(bundle: Bundle): BeginAuthorizationResponse? =
            bundle.getString(EXTRA_AUTH_LAUNCH_REQUEST_JWT)?.let { BeginAuthorizationResponse(it) }
    }
}
