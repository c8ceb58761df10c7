/*
 * Validates and handles three kinds of intents from the CommonHealth app: encrypted
 * single-authorization responses, connected-app notifications and seamless onboarding requests.
 * The handlers first confirm the sender is commonHealthId, then check that required extras are
 * present, then verify signed JWTs. Signing keys come from the CommonHealth identity token or from
 * per-connection keys held by InterappServiceAuthStateManager. Any missing or failed check throws
 * an InterappNotificationError or InterappException. Verified results go to NotificationCenter or,
 * for onboarding, back through the request's ResultReceiver.
 */
package org.bralaren.android.commonhealthclient.broadcastreceiver

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.google.crypto.tink.HybridDecrypt
import java.util.UUID
import org.bralaren.android.common.interapp.InterappException
import org.bralaren.android.common.interapp.InterappResultCode
import org.bralaren.android.common.interapp.beginauthorization.SeamlessOnboardingRequest
import org.bralaren.android.common.interapp.beginauthorization.SeamlessOnboardingResponse
import org.bralaren.android.common.interapp.identitytoken.data.models.IdentityToken
import org.bralaren.android.common.interapp.identitytoken.data.repository.IdentityTokenRepository
import org.bralaren.android.common.interapp.notification.ConnectedInterappNotificationJWT
import org.bralaren.android.common.interapp.notification.DisconnectedAppNotificationJWT
import org.bralaren.android.common.interapp.singleauthorization.SingleAuthorizationContentResponseJWT
import org.bralaren.android.common.service.ServiceModel
import org.bralaren.android.commonhealthclient.AuthorizationRequest
import org.bralaren.android.commonhealthclient.InterappServiceClient
import org.bralaren.android.commonhealthclient.runBeginAuthorization
import org.bralaren.android.commonhealthclient.notification.InterappNotificationError
import org.bralaren.android.commonhealthclient.notification.NotificationCenter
import org.bralaren.android.commonhealthclient.state.InterappServiceAuthStateManager
import timber.log.Timber

/**
 * When seamlessOnboardingAuthRequestProvider is null, seamless onboarding requests are ignored and
 * get no reply.
 */
internal class ClientInterappServiceModel(
    private val commonHealthId: String,
    private val appId: String,
    private val interappServiceAuthStateManager: InterappServiceAuthStateManager,
    private val interappServiceClient: InterappServiceClient,
    private val notificationCenter: NotificationCenter,
    private val seamlessOnboardingAuthRequestProvider: (suspend (Unit) -> AuthorizationRequest)?,
    val isLoggingEnabled: Boolean,
    private val identityTokenRepository: IdentityTokenRepository
) : ServiceModel() {

    /**
     * The authorization id is checked three times: it must match a stored temporary state, it is
     * bound as associated data during decryption, and it must equal the identifier inside the
     * signed JWT.
     */
    suspend fun handleSingleAuthorizationResponse(intent: Intent, context: Context) {
        // creatorPackage is reported by the system for the app that built the PendingIntent. It is
        // not a value the sender writes into an extra, so it is what gets compared with
        // commonHealthId.
        val pendingIntentCreator =
            intent.getParcelableExtra<PendingIntent>("CREATOR_PACKAGE")?.creatorPackage
                ?: throw InterappNotificationError.ValidationFailed("No pending intent found")
        if (pendingIntentCreator != commonHealthId) {
            throw InterappNotificationError.UnrecognizedSender("Unknown pending intent creator package: $pendingIntentCreator")
        }

        val authorizationId = intent.getStringExtra("AUTHORIZATION_IDENTIFIER")
            ?: throw InterappNotificationError.ValidationFailed("No authorization id found")


        val encryptedContent = intent.getByteArrayExtra("ENCRYPTED_CONTENT")
            ?: throw InterappNotificationError.ValidationFailed("No encrypted content found")

        // Only a temporary single-authorization state whose uniqueIdentifier equals the extra is
        // accepted. An unknown id is treated as an integrity error, not a validation error.
        val authState = interappServiceAuthStateManager.getTemporarySingleAuthorizationStates()
            .firstOrNull { it.uniqueIdentifier == authorizationId } ?: throw InterappNotificationError.IntegrityError()

        val decryptionHandle = authState.encryptionPrivateKeysetHandle.getPrimitive(
            HybridDecrypt::class.java
        )

        // Tink HybridDecrypt uses this as context info, so ciphertext made for a different
        // authorization id fails to decrypt.
        val associatedData = authorizationId.toByteArray()
        // The String constructor decodes with the platform default charset.
        val decryptedContent = String(
            decryptionHandle.decrypt(
                encryptedContent,
                associatedData
            )
        )

        // The verification key comes from CommonHealth's identity token in the repository, not
        // from the per-request auth state.
        val chJwtStr = identityTokenRepository.getAppIdentityToken(context, commonHealthId)
        val whilelistedCommonHealthPublicKeyset = IdentityToken.fromJWT(chJwtStr).publicKeysetHandle
        val validatedJwt = SingleAuthorizationContentResponseJWT.decodeJwt(
            jwt = decryptedContent,
            issuer = commonHealthId,
            audience = appId,
            publicSigningKey = whilelistedCommonHealthPublicKeyset
        )

        // This ties the signed payload to the intent's authorization id, so signed content for one
        // request cannot complete another.
        if (validatedJwt.identifier != authorizationId) {
            throw InterappNotificationError.ValidationFailed("Mismatching authorization IDS")
        }

        notificationCenter.onSingleAuthorizationResponseReceived(
            authorizationId, validatedJwt.contentBytes
        )
    }

    /**
     * Two lookups are needed: the CommonHealth connection id gives the local connection alias, and
     * the alias gives the auth state whose keys verify and decrypt the JWT. If either lookup
     * misses, InterappAuthStateNotFound is thrown.
     */
    suspend fun handleConnectedNotificationIntent(intent: Intent) {
        val pendingIntentCreator =
            intent.getParcelableExtra<PendingIntent>("CREATOR_PACKAGE")?.creatorPackage
                ?: throw InterappNotificationError.ValidationFailed("No pending intent found")
        if (pendingIntentCreator != commonHealthId) {
            throw InterappNotificationError.UnrecognizedSender("Unknown pending intent creator package: $pendingIntentCreator")
        }

        val chConnectionId =
            intent.getStringExtra("CH_CONNECTION_ID")
                ?: throw InterappNotificationError.ValidationFailed("No notification token found")

        val notification = intent.getStringExtra("CONNECTED_INTERAPP_NOTIFICATION_JWT")
            ?: throw InterappNotificationError.ValidationFailed("No notification token found")

        val connectionAlias = interappServiceAuthStateManager.getConnectionAlias(chConnectionId)
            ?: throw InterappNotificationError.InterappAuthStateNotFound()

        val authState = interappServiceAuthStateManager.getAuthState(connectionAlias)
            ?: throw InterappNotificationError.InterappAuthStateNotFound()

        val jwt = ConnectedInterappNotificationJWT.decodeJWT(
            jwt = notification,
            issuer = commonHealthId,
            audience = appId,
            signingPublicKeysetHandle = authState.commonHealthConnectionPublicSigningKeysetHandle,
            encryptionPrivateKeysetHandle = authState.connectionPrivateEncryptionKeysetHandle
        )

        // Each delivery gets a fresh random id, so a repeated notification is not merged with an
        // earlier one here.
        notificationCenter.onConnectedAppNotificationReceived(UUID.randomUUID().toString(), chConnectionId, jwt)
    }

    /**
     * The order matters: sender check, then CommonHealth token, then notification JWT check. Only
     * after all three does the app's own authorization begin and the reply go out.
     */
    suspend fun handleSeamlessOnboardingRequestIntent(intent: Intent, context: Context) {
        seamlessOnboardingAuthRequestProvider ?: return
        val seamlessOnboardingRequest = SeamlessOnboardingRequest.fromIntent(intent)
        // Here the sender is taken from the request's own commonHealthAppId field rather than from
        // a PendingIntent creator.
        if (seamlessOnboardingRequest.commonHealthAppId != commonHealthId) {
            throw InterappNotificationError.UnrecognizedSender()
        }
        // getCHIdentityToken turns every failure into null, which becomes BadRequest here.
        val chJwt = getCHIdentityToken(context, interappServiceClient, isLoggingEnabled) ?: throw InterappException.BadRequest("Fail CH identity token")
        // The decoded result is not used. The call serves as the check of the disconnected-app
        // notification against CommonHealth's master keyset.
        DisconnectedAppNotificationJWT.decodeJWT(
            jwt = seamlessOnboardingRequest.disconnectedAppNotificationJWT,
            issuer = commonHealthId,
            audience = appId,
            masterPublicKeysetHandle = chJwt.publicKeysetHandle
        )

        val authorizationRequest = seamlessOnboardingAuthRequestProvider(Unit)
        // The request is supplied by the app's provider, so the alias, scopes and usage
        // description are chosen by the host app.
        val authState = interappServiceClient.runBeginAuthorization(authorizationRequest.connectionAlias, context, authorizationRequest.scopeRequest, authorizationRequest.useClientRegistryListing, authorizationRequest.authorizationUsageDescription)
        val intent = (authState.authIntent ?: throw InterappException.BadRequest("No authIntent"))
        // The state is saved before the reply hands CommonHealth the auth intent, so the later
        // completion can find it by alias.
        interappServiceAuthStateManager.setTemporaryAuthState(authorizationRequest.connectionAlias, authState)

        // The reply carries this app's validated identifier. If it cannot be resolved, the handler
        // throws instead of replying.
        val seamlessOnboardingResponse = SeamlessOnboardingResponse(intent, AppIdentifierBroadcastReceiver.getValidatedAppIdentifier(appId, context) ?: throw IllegalArgumentException("seamless onboarding response no creator package"))
        seamlessOnboardingRequest.resultReceiver.send(InterappResultCode.RESULT_CODE_OK.resultCode, seamlessOnboardingResponse.toBundle())
    }

    /**
     * Fetches and parses CommonHealth's identity token. Any Throwable from either step is caught
     * and yields null, and it is logged only when loggingEnabled is true.
     */
    private suspend fun getCHIdentityToken(context: Context, interappServiceClient: InterappServiceClient, loggingEnabled: Boolean): IdentityToken? {
        return try {
            IdentityToken.fromJWT(interappServiceClient.getCommonHealthIdentityToken(context))
        } catch (e: Throwable) {
            if (loggingEnabled) {
                Timber.e(e, "Exception ")
            }
            null
        }
    }
}
