/*
 * STAND-IN for the CommonHealth app (see CommonHealthApp.kt): its consent screen, opened at the
 * authorization uri, either with the launch token that begin authorization gave the client or
 * with a single-authorization request. The run plays the user: consent(), cancel() or, for a
 * connection, fail(error); the answer goes back as the redirect to the client's callback uri, or
 * for a single authorization as the SINGLE_AUTHORIZATION_RESPONSE broadcast.
 */
package org.bralaren.android.phr.service.interapp

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import org.bralaren.android.common.interapp.AuthorizationError
import org.bralaren.android.common.interapp.AuthorizationRedirectUriKeys
import org.bralaren.android.common.interapp.UserAuthorizationResponse

class ConsentActivity : Activity() {

    private val app get() = CommonHealthApp.running ?: throw IllegalStateException("CommonHealth is not running")
    private val launchToken get() = intent.data?.getQueryParameter(AuthorizationRedirectUriKeys.TOKEN.paramKey)
    private val singleAuthorization get() = intent.data?.getQueryParameter(CommonHealthApp.SINGLE_AUTHORIZATION_KEY)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // What the user is asked, in plain text.
        setContentView(TextView(this).apply {
            text = launchToken?.let { app.pendingAuthorization(it) }
                ?.let { "${it.appName} asks for: ${it.authorizationRequest.scopeRequest.scopes.joinToString { scope -> scope.dataType.toString() }}" }
                ?: "Share health cards?"
        })
    }

    fun consent() = answer(UserAuthorizationResponse.consented, null)

    fun cancel() = answer(UserAuthorizationResponse.canceled, null)

    fun fail(error: AuthorizationError) = answer(UserAuthorizationResponse.canceled, error)

    private fun answer(response: UserAuthorizationResponse, error: AuthorizationError?) {
        singleAuthorization?.let {
            app.answerSingleAuthorization(it, response == UserAuthorizationResponse.consented && error == null)
            return finish()
        }
        val redirect = app.authorizationRedirect(launchToken ?: throw IllegalStateException("No launch token"), response, error)
        startActivity(Intent(Intent.ACTION_VIEW, redirect)
            .putExtra("AUTHORIZATION_IDENTIFIER", intent.getStringExtra("AUTHORIZATION_IDENTIFIER"))
            .putExtra(CommonHealthApp.LAUNCH_SOURCE_KEY, intent.getStringExtra(CommonHealthApp.LAUNCH_SOURCE_KEY)))
        finish()
    }
}
