/*
 * The client's answer to a seamless onboarding request: the intent that opens CommonHealth's
 * authorization screen and the pending intent that identifies the client app, moved into and out
 * of a Bundle under private keys.
 */
package org.bralaren.android.common.interapp.beginauthorization

import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle

data class SeamlessOnboardingResponse(
    val authorizationIntent: Intent,
    val appIdentifier: PendingIntent
) {
    fun toBundle(): Bundle = Bundle().apply {
        putParcelable(EXTRA_AUTHORIZATION_INTENT, authorizationIntent)
        putParcelable(EXTRA_APP_IDENTIFIER, appIdentifier)
    }

    companion object {
        private const val EXTRA_AUTHORIZATION_INTENT = "AUTHORIZATION_INTENT"
        private const val EXTRA_APP_IDENTIFIER = "APP_IDENTIFIER"

        /** Returns null when either value is missing. */
        fun fromBundle(bundle: Bundle): SeamlessOnboardingResponse? {
            val authorizationIntent = bundle.getParcelable<Intent>(EXTRA_AUTHORIZATION_INTENT) ?: return null
            val appIdentifier = bundle.getParcelable<PendingIntent>(EXTRA_APP_IDENTIFIER) ?: return null
            return SeamlessOnboardingResponse(authorizationIntent, appIdentifier)
        }
    }
}
