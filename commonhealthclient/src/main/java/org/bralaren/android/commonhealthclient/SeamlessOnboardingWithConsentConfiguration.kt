package org.bralaren.android.commonhealthclient

import android.content.Context

/**
 * @property authenticationRequestProvider A suspending method that provides an AuthorizationRequest for your app's
 *  Common Health Service identity provider.
 * @property postAuthorizationRedirectHook Optional callback for the post authorization redirect, receiving a Context.
 */
data class SeamlessOnboardingWithConsentConfiguration(
    val authenticationRequestProvider: suspend Unit.() -> AuthorizationRequest,
    val postAuthorizationRedirectHook: ( (Context) -> Unit)?
)
