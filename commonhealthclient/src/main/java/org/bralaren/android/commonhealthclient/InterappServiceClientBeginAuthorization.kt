/*
 * Runs the client side of starting an authorization with the CommonHealth app and returns a
 * temporary auth state holding everything needed to continue it. The function clears any earlier
 * temporary state for the alias and fetches and decodes CommonHealth's identity token and a nonce
 * JWT. It reuses or creates connection keys and builds signed connection and auth-request JWTs. It
 * then broadcasts them and suspends until a response token arrives. The token is wrapped in a view
 * intent that is stored on the returned state and not launched here.
 */
package org.bralaren.android.commonhealthclient

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.core.graphics.drawable.toBitmap

import java.util.UUID

import kotlin.coroutines.suspendCoroutine

import org.bralaren.android.common.interapp.beginauthorization.BeginAuthorizationRequest
import org.bralaren.android.common.interapp.beginauthorization.BeginAuthorizationResponseReceiver
import org.bralaren.android.common.interapp.identitytoken.data.models.IdentityToken
import org.bralaren.android.common.interapp.nonce.NonceJWT
import org.bralaren.android.common.interapp.scope.ScopeRequest
import org.bralaren.android.common.util.CodeChallenge
import org.bralaren.android.common.util.CryptoHelpers
import org.bralaren.android.commonhealthclient.broadcastreceiver.AppIdentifierBroadcastReceiver
import org.bralaren.android.commonhealthclient.state.InterappServiceTemporaryAuthState

import timber.log.Timber

suspend fun InterappServiceClient.runBeginAuthorization(
    connectionAlias: String, context: Context,
    scopeRequest: ScopeRequest, useClientRegistryListing: Boolean,
    authorizationUsageDescription: String
): InterappServiceTemporaryAuthState {
    Timber.w("Beginning Authorization")
    val temporaryAuthState =
        InterappServiceTemporaryAuthState(connectionAlias)

    // Clears the stored temporary state for this alias before any network or broadcast step, so a
    // failure later in this function leaves no half-built state behind.
    interappServiceAuthStateManager.clearTemporaryAuthState(connectionAlias)
    prefetchMyIdentityToken()
    // The decoded identity token supplies the public keyset used below to decode the nonce JWT, so
    // this must come first.
    val commonHealthIdentityTokenJWT = getCommonHealthIdentityToken(context)
    val commonHealthIdentityToken =
        IdentityToken.fromJWT(commonHealthIdentityTokenJWT)
    temporaryAuthState.commonHealthIdentityToken = commonHealthIdentityToken

    Timber.w("Got CH ID Token")

    val nonceJWTString = getNonceJWT(context)
    temporaryAuthState.nonceJWT = nonceJWTString
    // Decoding takes both app ids and CommonHealth's public keyset; only the extracted nonce is
    // used afterwards, while the raw string is kept in the state and sent in the request.
    val nonceJWT = NonceJWT.decodeJWT(
        nonceJWTString,
        commonHealthAppId,
        appId,
        commonHealthIdentityToken.publicKeysetHandle
    )
    val nonce = nonceJWT.nonce

    Timber.w("Got NonceJWT")

    // When a stored auth state exists for the alias, its keys are reused and its connection token
    // is sent below. Otherwise fresh signing and encryption keys are generated and the token is
    // sent as null.
    val existingAuthState = interappServiceAuthStateManager.getAuthState(connectionAlias)
    if (existingAuthState != null) {
        temporaryAuthState.connectionPrivateSigningKeysetHandle =
            existingAuthState.connectionPrivateSigningKeysetHandle
        temporaryAuthState.connectionPrivateEncryptionKeysetHandle =
            existingAuthState.connectionPrivateEncryptionKeysetHandle
        temporaryAuthState.readDataGroupPrivateKeysetHandle =
            existingAuthState.readDataGroupPrivateKeysetHandle
    } else {
        temporaryAuthState.connectionPrivateSigningKeysetHandle =
            CryptoHelpers.createSigningPrivateKeysetHandle()
        temporaryAuthState.connectionPrivateEncryptionKeysetHandle =
            CryptoHelpers.createHybridEncryptionPrivateKeysetHandle()
        temporaryAuthState.readDataGroupPrivateKeysetHandle =
            CryptoHelpers.createHybridEncryptionPrivateKeysetHandle()
    }

    val signingPrivateKeysetHandle = temporaryAuthState.connectionPrivateSigningKeysetHandle
    // Both branches of the if above assign this handle; only its public half goes into the
    // connection JWT.
    val signingPublicKeysetHandle = signingPrivateKeysetHandle!!.publicKeysetHandle

    val encryptionPrivateKeysetHandle =
        temporaryAuthState.connectionPrivateEncryptionKeysetHandle
    val encryptionPublicKeysetHandle = encryptionPrivateKeysetHandle!!.publicKeysetHandle

    val connectionJWTString =
        createConnectionJWT(nonce, signingPublicKeysetHandle, encryptionPublicKeysetHandle)

    // The verifier is kept in the temporary state while only the challenge derived from it is
    // placed in the auth request.
    val codeVerifier = CodeChallenge.createCodeVerifier()
    temporaryAuthState.codeVerifier = codeVerifier
    val codeChallenge = CodeChallenge.createCodeChallenge(codeVerifier)

    val readDataGroupPublicKeysetHandle =
        temporaryAuthState.readDataGroupPrivateKeysetHandle?.publicKeysetHandle!!
    val signingKeysetHandle = temporaryAuthState.connectionPrivateSigningKeysetHandle!!
    val authRequestJWTString = createAuthRequestJWT(
        scopeRequest,
        codeChallenge,
        readDataGroupPublicKeysetHandle,
        signingKeysetHandle,
        useClientRegistryListing,
        authorizationUsageDescription
    )

    // The continuation is handed to BeginAuthorizationResponseReceiver, so this call stays
    // suspended until that receiver resumes it with the response string; if it never does, the
    // function never returns.
    val authResponse = suspendCoroutine<String> { resultsCallBack ->

        val pendingIntent = AppIdentifierBroadcastReceiver.createPendingIntent(context)

        val resultRec = BeginAuthorizationResponseReceiver(resultsCallBack, handler)
        // The app's label and icon are read from its own ApplicationInfo and sent as a bitmap with
        // the request.
        val appInfo = context.packageManager.getApplicationInfo(context.packageName, 0)


        val authorizationLaunchRequest = BeginAuthorizationRequest(
            connectionJWTString,
            existingAuthState?.connectionToken,
            nonceJWTString,
            authRequestJWTString,
            pendingIntent,
            resultRec,
            context.packageManager.getApplicationLabel(appInfo).toString(),
            context.packageManager.getApplicationIcon(appInfo).toBitmap()
        )
        val intent = authorizationLaunchRequest.toIntent(
            commonHealthAppId,
            interappBroadcastReceiverClassName
        )
        // The request is delivered by broadcast to CommonHealth's named receiver, not by starting
        // an activity.
        context.sendBroadcast(intent)

    }

    Timber.w("Got authLaunchRequestToken")

    // The response string becomes the "token" query parameter of the redirect URI opened by the
    // view intent.
    val launchRequestUri = Uri.parse(commonHealthAuthorizationRedirectUri)
        .buildUpon()
        .appendQueryParameter("token", authResponse)
        .build()
    // A fresh random identifier goes into the intent extras and is also stored as
    // authenticationAttemptId, so both hold the same value for this attempt.
    val authIdentifier = UUID.randomUUID().toString()
    val launchIntent = Intent(Intent.ACTION_VIEW)
    launchIntent.data = launchRequestUri

    launchIntent.putExtra("EXTRA_APP_ID", appId)
    launchIntent.putExtra("AUTHORIZATION_IDENTIFIER", authIdentifier)
    launchIntent.putExtra("AUTHORIZATION_LAUNCH_SOURCE", appId)

    // The intent is only stored; the caller receives it through the returned state and decides
    // when to launch it.
    temporaryAuthState.authIntent = launchIntent
    temporaryAuthState.authenticationAttemptId = authIdentifier

    return temporaryAuthState
}
