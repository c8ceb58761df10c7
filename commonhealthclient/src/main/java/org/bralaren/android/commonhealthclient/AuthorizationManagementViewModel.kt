/*
 * Runs a two-step inter-app authorization and keeps the auth state manager in step with it.
 * generateAuthorizationIntent starts authorization through InterappServiceClient, stores the
 * pending state under the connection alias and returns the intent to launch. When a redirect URI
 * comes back, its status, error and token query parameters are parsed, and a parse failure throws
 * InterappException.BadRequest. temporaryAuthState picks the pending state, and
 * completeAuthorization exchanges the token for a saved auth state, subscribes to notifications
 * when any are configured, then clears the pending state. Final results are passed on to
 * NotificationCenter.
 */
package org.bralaren.android.commonhealthclient

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.lifecycle.ViewModel

import org.bralaren.android.common.interapp.AuthorizationError
import org.bralaren.android.common.interapp.AuthorizationRedirectUriKeys
import org.bralaren.android.common.interapp.CommonHealthAuthorizationStatus
import org.bralaren.android.common.interapp.InterappException
import org.bralaren.android.common.interapp.UserAuthorizationResponse
import org.bralaren.android.common.interapp.scope.ScopeRequest
import org.bralaren.android.commonhealthclient.notification.NotificationCenter
import org.bralaren.android.commonhealthclient.state.InterappServiceAuthStateManager
import org.bralaren.android.commonhealthclient.state.InterappServiceTemporaryAuthState

import timber.log.Timber

class AuthorizationManagementViewModel(
    private val interappServiceClient: InterappServiceClient,
    private val interappAuthStateManager: InterappServiceAuthStateManager,
    private val notificationPreferences: NotificationPreferences,
    private val notificationCenter: NotificationCenter,
    private val seamlessOnboardingWithConsentConfiguration: SeamlessOnboardingWithConsentConfiguration?,
    val chAppId: String,
    private val loggingEnabled: Boolean,
) : ViewModel() {

    /**
     * Neither flag is read or written anywhere in this class.
     */
    var authorizationStarted: Boolean = false
    var completionStarted: Boolean = false

    /**
     * Returns null when no seamless onboarding configuration was supplied.
     */
    fun seamlessOnboardingRedirectHook(): ((Context) -> Unit)? {
        return seamlessOnboardingWithConsentConfiguration?.postAuthorizationRedirectHook
    }

    suspend fun generateAuthorizationIntent(
        context: Context,
        authorizationRequest: AuthorizationRequest,
    ): Intent {
        val authState = interappServiceClient.runBeginAuthorization(
            authorizationRequest.connectionAlias,
            context,
            authorizationRequest.scopeRequest,
            authorizationRequest.useClientRegistryListing,
            authorizationRequest.authorizationUsageDescription,
        )
        // The temporary state is stored before the null check below, so it is saved even when no
        // intent is returned; completion later looks it up through temporaryAuthState.
        interappAuthStateManager.setTemporaryAuthState(authorizationRequest.connectionAlias, authState)
        // A missing auth intent throws BadRequest, which the activity reports as a failure.
        return authState.authIntent ?: throw InterappException.BadRequest("No authIntent")
    }

    fun responseStatus(uri: Uri): UserAuthorizationResponse {
        // A missing status, or a value that names no enum constant, throws BadRequest.
        return uri.getQueryParameter(AuthorizationRedirectUriKeys.STATUS.paramKey)
            ?.let { value -> UserAuthorizationResponse.values().firstOrNull { it.name == value } }
            ?: throw InterappException.BadRequest("Can't get status")
    }

    /**
     * Returns null when the URI has no error parameter; a name that matches no AuthorizationError
     * makes valueOf throw, and that exception is rethrown as BadRequest.
     */
    fun responseError(uri: Uri): AuthorizationError? {
        return try {
            uri.getQueryParameter(AuthorizationRedirectUriKeys.ERROR.paramKey)
                ?.let { AuthorizationError.valueOf(it) }
        } catch (_: Exception) {
            throw InterappException.BadRequest("Can't get error")
        }
    }

    private fun responseCodeToken(uri: Uri): String {
        return uri.getQueryParameter(AuthorizationRedirectUriKeys.TOKEN.paramKey)
            ?: throw InterappException.BadRequest("Can't get response code token")
    }

    fun authorizationCompletedWithResult(result: CommonHealthAuthorizationActivityResponse) {
        notificationCenter.onAuthorizationResultReceived(result)
    }

    /**
     * With exactly one pending state it is returned whatever authId is, even when the ids differ.
     * With two or more, the authId must match: for states "a" and "b", authId "b" returns the
     * second, while a null or unknown authId returns null.
     */
    fun temporaryAuthState(authId: String?): InterappServiceTemporaryAuthState? {
        val allTempAuthStates = interappAuthStateManager.getAllTemporaryAuthStates()
        if (allTempAuthStates.isEmpty()) {
            return null
        } else if (allTempAuthStates.size == 1) {
            return allTempAuthStates.first()
        } else {
            return if (authId != null) {
                allTempAuthStates.find { it.authenticationAttemptId == authId }
            } else {
                null
            }
        }
    }

    suspend fun completeAuthorization(context: Context, uri: Uri, tempAuthState: InterappServiceTemporaryAuthState) {
        // The token is read first, so a redirect without one throws before any service call or
        // state change.
        val token = responseCodeToken(uri)
        val authState = interappServiceClient.completeAuthorization(context, tempAuthState, token)
        // The saved state is keyed by the alias the service returns, and the identifier-to-alias
        // mapping is recorded after it.
        interappAuthStateManager.setAuthState(authState.connectionAlias, authState)
        interappAuthStateManager.setCHIdConnectionAliasMapping(authState.connectionCHIdentifier, authState.connectionAlias)

        val packageNotificationPreferences = notificationPreferences.subscribedNotificationTypes
        val interappNotificationPreferences =
            notificationCenter.mapCommonHealthNotificationTypeToInterappNotificationType(packageNotificationPreferences)
        // With no mapped notification types the subscription call is skipped, but the temporary
        // state is still cleared.
        if (interappNotificationPreferences.isEmpty()) {
            this.clearSavedTemporaryAuthState(authState.connectionAlias)
            return
        } else {
            if (loggingEnabled) Timber.d("Subscribing to the following notifications: ${interappNotificationPreferences.joinToString { it.name }}")
            // A null response is logged as an empty set; the returned subscriptions are only
            // logged, not stored. If this call throws, the temporary state is not cleared.
            val returnedNotificationPrefrerences = interappServiceClient.changeNotificationSubscriptions(
                context,
                authState.connectionAlias,
                interappNotificationPreferences,
            )?.subscribedTypes ?: emptySet()
            if (loggingEnabled) Timber.d("Successfully subscribed to the following notifications: ${returnedNotificationPrefrerences.joinToString { it.name }}")
        }

        this.clearSavedTemporaryAuthState(authState.connectionAlias)
    }

    fun clearSavedTemporaryAuthState(alias: String) {
        interappAuthStateManager.clearTemporaryAuthState(alias)
    }

    /**
     * Only forwards to the service client and neither reads nor changes any state held here.
     */
    suspend fun checkCurrentAuthorizationStatus(
        context: Context,
        connectionAlias: String,
        scopeRequest: ScopeRequest,
    ): CommonHealthAuthorizationStatus {
        return interappServiceClient.checkAuthorizationStatus(context, connectionAlias, scopeRequest)
    }

}
