/*
 * Decides whether an incoming authorization redirect should be acted on. canRespondToRedirect runs
 * validate, which checks the referrer, then the intent action, then the data URI. It stops at the
 * first failure and logs the reason, and any exception is logged and counted as a rejection. The
 * URI check needs a code challenge that matches a stored temporary auth state before it looks at
 * the error, status and token parameters.
 */
package org.bralaren.android.commonhealthclient

import android.content.Intent
import android.net.Uri
import androidx.lifecycle.ViewModel
import org.bralaren.android.common.interapp.AuthorizationRedirectUriKeys
import org.bralaren.android.common.interapp.UserAuthorizationResponse
import org.bralaren.android.common.util.CodeChallenge
import timber.log.Timber
import java.util.Locale

/**
 * @hide
 */
internal class RedirectUriReceiverActivityViewModel(
    private val commonHealthStore: CommonHealthStore
): ViewModel() {

    /**
     * Reasons a redirect is rejected; each one maps to a single fixed debug log line.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    private enum class RedirectError {
        INVALID_REFERRER,
        INVALID_INTENT_ACTION,
        INVALID_INTENT_DATA;

        val logMessage: String
            get() {
                val reasonMessage = when (this) {
                    INVALID_REFERRER -> "Invalid referrer"
                    INVALID_INTENT_ACTION -> "Invalid Intent action"
                    INVALID_INTENT_DATA -> "Invalid Intent data"
                }
                return "Ignoring authorization redirect with reason: $reasonMessage"
            }
    }

    /**
     * Read once when the view model is built, so later changes to the store's logging setting do
     * not affect this instance.
     */
    private val loggingEnabled = commonHealthStore.loggingEnabled

    /**
     * Never throws: an exception raised during validation, such as one from the store or from
     * reading query parameters, becomes false.
     */
    fun canRespondToRedirect(intent: Intent, referrer: Uri?): Boolean {
        return try {
            validate(intent, referrer)
        } catch (ex: Throwable) {
            logException(ex)
            false
        }
    }

    private fun validate(
        intent: Intent,
        referrer: Uri?,
    ): Boolean {
        if (referrer == null || !validateIntentReferrer(referrer, commonHealthStore)) {
            logError(RedirectError.INVALID_REFERRER)
            return false
        }

        val action = intent.action
        if (action == null || !validateIntentAction(action)) {
            logError(RedirectError.INVALID_INTENT_ACTION)
            return false
        }

        val data = intent.data
        if (data == null || !validateUriFields(data, commonHealthStore)) {
            logError(RedirectError.INVALID_INTENT_DATA)
            return false
        }

        return true
    }

    private fun logError(error: RedirectError) {
        if (loggingEnabled) {
            Timber.d(error.logMessage)
        }
    }

    private fun logException(ex: Throwable) {
        if (loggingEnabled) {
            Timber.d(ex)
        }
    }


    companion object {
        /**
         * Compares the referrer's authority with the health app id, ignoring case; for example,
         * authority Org.Example.App matches id org.example.app. A referrer with no authority never
         * matches.
         */
        private fun validateIntentReferrer(uri: Uri, chStore: CommonHealthStore): Boolean {
            return uri.authority?.lowercase(Locale.getDefault()) ==
                chStore.commonHealthAppId.lowercase(Locale.getDefault())
        }

        private fun validateIntentAction(action: String): Boolean {
            return action == Intent.ACTION_VIEW
        }

        private fun validateUriFields(uri: Uri, chStore: CommonHealthStore): Boolean {
            // A redirect with no code challenge parameter is rejected outright.
            val codeChallengeString = uri
                .getQueryParameter(AuthorizationRedirectUriKeys.CODE_CHALLENGE.paramKey)
                ?: return false
            // Passes if any stored temporary auth state has a code verifier for which
            // performChallenge returns without throwing. States with no verifier count as
            // failures.
            val passedCodeChallenge = chStore.authStateManager
                .getAllTemporaryAuthStates()
                .any { tempAuthState ->
                    tempAuthState.codeVerifier?.let {
                        try {
                            CodeChallenge.performChallenge(it, codeChallengeString)
                            true
                        } catch (ex: Throwable) {
                            false
                        }
                    } ?: false

                }
            if (!passedCodeChallenge) return false

            val errorField =
                uri.getQueryParameter(AuthorizationRedirectUriKeys.ERROR.paramKey)
            // Once the challenge has passed, an error parameter is enough: status and token are
            // not checked, so the error reaches the response handler.
            if (errorField != null) return true

            val responseString =
                uri.getQueryParameter(AuthorizationRedirectUriKeys.STATUS.paramKey)
            // Status must be an exact enum name; valueOf is case-sensitive, so an unknown or
            // differently cased value becomes null and rejects the redirect.
            val userResponse = responseString?.let {
                try {
                    UserAuthorizationResponse.valueOf(it)
                } catch (_: IllegalArgumentException) {
                    null
                }
            } ?: return false
            // canceled is accepted as it is, while consented also needs a token parameter; for
            // example, status=consented with no token returns false.
            return when (userResponse) {
                UserAuthorizationResponse.canceled -> true
                UserAuthorizationResponse.consented -> {
                    return uri
                        .getQueryParameter(AuthorizationRedirectUriKeys.TOKEN.paramKey) != null
                }
            }
        }

    }

}
