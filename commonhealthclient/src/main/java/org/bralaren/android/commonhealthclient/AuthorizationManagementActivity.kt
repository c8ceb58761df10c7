/*
 * Runs one authorization round trip for a client app inside a single activity, chosen by the
 * action of its current intent. A start intent carrying an AuthorizationRequest asks the view
 * model for the current status, then either opens an authorization intent or finishes at once with
 * success. The response returns as a complete intent whose data URI is checked for an error, a
 * cancel or a consent before the authorization is completed. Results go through
 * authorizationCompletedWithResult, and the view model's authorizationStarted and
 * completionStarted flags keep each phase from running twice across repeated onResume calls.
 */
package org.bralaren.android.commonhealthclient

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import org.bralaren.android.common.interapp.CommonHealthAuthorizationStatus
import org.bralaren.android.common.interapp.InterappException
import org.bralaren.android.common.interapp.UserAuthorizationResponse

internal class AuthorizationManagementActivity : AppCompatActivity() {

    private val viewModel: AuthorizationManagementViewModel by viewModels { vmFactory }

    private var authInitiatedFromCH: Boolean = false

    companion object {

        /**
         * The request travels as a Serializable extra, which handleStartIntent reads back and
         * casts to AuthorizationRequest.
         */
        fun createStartForResultIntent(context: Context, authRequest: AuthorizationRequest): Intent {
            val intent = createBaseIntent(context)
            intent.action = START_ACTION
            intent.putExtra(EXTRA_AUTH_REQUEST, authRequest)
            return intent
        }

        /**
         * With CLEAR_TOP and SINGLE_TOP, an instance already on top gets this intent through
         * onNewIntent instead of a new instance being created. A null incoming intent yields null
         * data and extras, which handleCompleteIntent reports as a "Try again" failure.
         */
        fun createResponseHandlingIntent(context: Context, intent: Intent?): Intent {
            val returnIntent = createBaseIntent(context)
            returnIntent.action = COMPLETE_ACTION
            returnIntent.data = intent?.data
            returnIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP);
            returnIntent.putExtra("AUTHORIZATION_IDENTIFIER", intent?.getStringExtra("AUTHORIZATION_IDENTIFIER"))
            returnIntent.putExtra("AUTHORIZATION_LAUNCH_SOURCE", intent?.getStringExtra("AUTHORIZATION_LAUNCH_SOURCE"))
            return returnIntent
        }

        private fun createBaseIntent(context: Context) = Intent(context, AuthorizationManagementActivity::class.java)

        private const val START_ACTION = "org.bralaren.android.commonhealthclient.AuthorizationManagementActivity.START"
        private const val COMPLETE_ACTION = "org.bralaren.android.commonhealthclient.AuthorizationManagementActivity.COMPLETE"
        private const val EXTRA_AUTH_REQUEST = "EXTRA_AUTH_REQUEST"

        /**
         * Inside the companion, this::class is the companion's own class, so declaringClass gives
         * the activity class whose canonical name becomes the tag.
         */
        private val TAG by lazy {
            this::class.java.declaringClass!!.canonicalName
        }
    }

    /**
     * Intent handling happens in onResume rather than here, so intents delivered later through
     * onNewIntent are processed too.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.authorization_management_activity)
    }

    private fun handleStartIntent(intent: Intent) {
        // onResume runs again whenever the activity returns to the foreground, for example after
        // the browser. This flag stops a second status check and launch, and clearing
        // completionStarted lets this flow's complete intent be handled.
        if (viewModel.authorizationStarted) return
        viewModel.authorizationStarted = true
        viewModel.completionStarted = false

        // Read the AuthorizationRequest
        val authRequest = intent.getSerializableExtra(EXTRA_AUTH_REQUEST) as? AuthorizationRequest
            ?: return handleFailure(InterappException.OtherError("Try again"))

        // The coroutine runs in the view model's scope, so it is tied to the view model rather
        // than to this activity instance.
        viewModel.viewModelScope.launch {
            // Determine next step in CH Authorization
            val currentAuthStatus = viewModel.checkCurrentAuthorizationStatus(
                this@AuthorizationManagementActivity,
                authRequest.connectionAlias,
                authRequest.scopeRequest,
            )

            // Both statuses mean the user must authorize again, so an authorization intent is
            // built and started.
            when (currentAuthStatus) {
                CommonHealthAuthorizationStatus.shouldRequest,
                CommonHealthAuthorizationStatus.connectionExpired -> {
                    // Launch auth in a browser
                    val intent = try {
                        viewModel.generateAuthorizationIntent(
                            this@AuthorizationManagementActivity,
                            authRequest
                        )
                    } catch (exception: InterappException) {
                        return@launch handleFailure(exception)
                    }

                    // If no installed app can handle the intent, the ActivityNotFoundException
                    // becomes a failure carrying its message.
                    try {
                        startActivity(intent)
                    } catch (exception: ActivityNotFoundException) {
                        handleFailure(InterappException.OtherError(exception.localizedMessage))
                    }
                }

                // These statuses end the flow without a browser step and are reported as Success
                // with result code 200.
                CommonHealthAuthorizationStatus.unnecessary,
                CommonHealthAuthorizationStatus.cannotAuthorize,
                CommonHealthAuthorizationStatus.inactive,
                CommonHealthAuthorizationStatus.exceedsMaximumAllowedScope -> {
                    setResult(200)
                    viewModel.authorizationCompletedWithResult(
                        CommonHealthAuthorizationActivityResponse.Success()
                    )
                    finishAndRedirectIfNeeded()
                }

                else -> {}
            }
        }
    }

    /**
     * The flag stops the response from being processed a second time on later onResume calls.
     */
    private fun handleCompleteIntent(intent: Intent) {
        if (viewModel.completionStarted) return
        viewModel.completionStarted = true

        val data = intent.data
        val authId = intent.getStringExtra("AUTHORIZATION_IDENTIFIER")
        // The redirect hook in finishAndRedirectIfNeeded fires only when the launch source equals
        // the view model's chAppId.
        authInitiatedFromCH = intent.getStringExtra("AUTHORIZATION_LAUNCH_SOURCE") == viewModel.chAppId

        if (data != null) {
            try {
                completeAuthorization(data, authId)
            } catch (exception: InterappException) {
                handleFailure(exception)
            }
        } else {
            handleFailure(InterappException.OtherError("Try again"))
        }
    }

    override fun onResume() {
        super.onResume()
        // onNewIntent calls setIntent, so this always dispatches on the newest intent. An
        // unrecognised action is reported as a failure.
        when (intent.action) {
            START_ACTION -> {
                handleStartIntent(intent)
            }

            COMPLETE_ACTION -> {
                handleCompleteIntent(intent)
            }

            else -> {
                handleFailure(InterappException.OtherError("Unknown intent action"))
            }
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Without setIntent, onResume would keep seeing the original start intent, whose guard
        // returns early, and the complete response would never be handled.
        setIntent(intent)
    }

    private fun handleFailure(exception: InterappException) {
        val error = exception.message ?: exception.localizedMessage
        viewModel.authorizationCompletedWithResult(
            CommonHealthAuthorizationActivityResponse.Failure(exception, error)
        )
        finishAndRedirectIfNeeded()
    }

    /**
     * The activity finishes first, then the hook, if the view model supplies one, is invoked with
     * this activity.
     */
    private fun finishAndRedirectIfNeeded() {
        finish()
        if (authInitiatedFromCH) {
            viewModel.seamlessOnboardingRedirectHook()?.invoke(this@AuthorizationManagementActivity)
        }
    }

    private fun completeAuthorization(uri: Uri, authId: String?) {
        // An error in the response URI takes precedence over its status and is reported as an
        // AuthError failure.
        viewModel.responseError(uri)?.let { error ->
            val exception = InterappException.AuthError(error)
            val errorMessage = exception.message ?: exception.localizedMessage
            viewModel.authorizationCompletedWithResult(
                CommonHealthAuthorizationActivityResponse.Failure(exception, errorMessage)
            )
            return finishAndRedirectIfNeeded()
        }

        // A canceled response is reported as UserCanceled, while a consented one is exchanged to
        // finish the authorization.
        when (viewModel.responseStatus(uri)) {
            UserAuthorizationResponse.canceled -> {
                viewModel.authorizationCompletedWithResult(
                    CommonHealthAuthorizationActivityResponse.UserCanceled()
                )
                finishAndRedirectIfNeeded()
            }

            UserAuthorizationResponse.consented -> {
                viewModel.viewModelScope.launch {
                    try {

                        // The temporary state saved under authId is required. If none is found,
                        // BadState is thrown and the catch turns it into a failure.
                        viewModel.completeAuthorization(
                            this@AuthorizationManagementActivity,
                            uri,
                            viewModel.temporaryAuthState(authId) ?: throw InterappException.BadState()
                        )
                    } catch (exception: InterappException) {
                        return@launch handleFailure(exception)
                    }
                    // Success is reported only after completeAuthorization returns without
                    // throwing.
                    try {
                        viewModel.authorizationCompletedWithResult(
                            CommonHealthAuthorizationActivityResponse.Success()
                        )
                        finishAndRedirectIfNeeded()
                    } catch (exception: InterappException) {
                        handleFailure(exception)
                    }
                }
            }
        }
    }
}
