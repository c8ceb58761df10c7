/*
 * STAND-IN for the CommonHealth app, which these machines don't have (see README). It plays
 * CommonHealth's side of the interapp protocol with the common classes: each request's
 * fromIntent, each JWT's decodeJWT/encodeJWT and each response's toBundle. It holds its own master
 * key, per-connection keys and identity token in memory, asks the client app for its identity
 * token the way another app would (IdentityTokenBroadcastReceiver.createIntent), and checks what
 * the client signs with the key in that token. Its answers come from what it is sent and from what
 * the run gives it: whether sharing is set up, the user's choice on ConsentActivity, and the
 * verifiable credentials it holds (data-query records: dataquery/).
 */
package org.bralaren.android.phr.service.interapp

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import com.google.crypto.tink.HybridEncrypt
import com.google.crypto.tink.KeysetHandle
import com.google.crypto.tink.config.TinkConfig
import com.google.crypto.tink.subtle.Base64
import com.google.crypto.tink.subtle.Random
import com.nimbusds.jwt.SignedJWT
import java.util.Date
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.bralaren.android.common.interapp.AuthorizationError
import org.bralaren.android.common.interapp.AuthorizationRedirectUriKeys
import org.bralaren.android.common.interapp.CommonHealthAuthorizationStatus
import org.bralaren.android.common.interapp.InterappAction
import org.bralaren.android.common.interapp.InterappErrorResponse
import org.bralaren.android.common.interapp.InterappException
import org.bralaren.android.common.interapp.InterappResultCode
import org.bralaren.android.common.interapp.UserAuthorizationResponse
import org.bralaren.android.common.interapp.beginauthorization.AuthorizationLaunchRequestJWT
import org.bralaren.android.common.interapp.beginauthorization.AuthorizationRequestJWT
import org.bralaren.android.common.interapp.beginauthorization.AuthorizationRequestJWTDecoder
import org.bralaren.android.common.interapp.beginauthorization.BeginAuthorizationRequest
import org.bralaren.android.common.interapp.beginauthorization.BeginAuthorizationResponse
import org.bralaren.android.common.interapp.beginauthorization.ConnectionRequestJWT
import org.bralaren.android.common.interapp.beginauthorization.SeamlessOnboardingRequest
import org.bralaren.android.common.interapp.beginauthorization.SeamlessOnboardingResponse
import org.bralaren.android.common.interapp.checkauthorization.CheckAuthorizationStatusRequest
import org.bralaren.android.common.interapp.checkauthorization.CheckAuthorizationStatusRequestJWT
import org.bralaren.android.common.interapp.checkauthorization.CheckAuthorizationStatusResponse
import org.bralaren.android.common.interapp.completeauthorization.AuthorizationResponseCodeJWT
import org.bralaren.android.common.interapp.completeauthorization.CompleteAuthorizationRequest
import org.bralaren.android.common.interapp.completeauthorization.CompleteAuthorizationRequestJWT
import org.bralaren.android.common.interapp.completeauthorization.CompleteAuthorizationResponse
import org.bralaren.android.common.interapp.completeauthorization.CompleteAuthorizationResponseJWT
import org.bralaren.android.common.interapp.connection.ConnectionJWT
import org.bralaren.android.common.interapp.connection.closeconnection.CloseConnectionRequest
import org.bralaren.android.common.interapp.dataquery.request.DataQueryRequest
import org.bralaren.android.common.interapp.identitytoken.data.datasource.developermode.DeveloperMyIdentityTokenDataSource
import org.bralaren.android.common.interapp.identitytoken.data.models.IdentityToken
import org.bralaren.android.common.interapp.identitytoken.service.IdentityTokenResponse
import org.bralaren.android.common.interapp.identitytoken.service.IdentityTokenServiceClient
import org.bralaren.android.common.interapp.nonce.NonceJWT
import org.bralaren.android.common.interapp.nonce.NonceJWTRequest
import org.bralaren.android.common.interapp.nonce.NonceJWTResponse
import org.bralaren.android.common.interapp.notification.ChangeNotificationSubscriptionRequest
import org.bralaren.android.common.interapp.notification.ChangeNotificationSubscriptionResponse
import org.bralaren.android.common.interapp.notification.ConnectedInterappNotificationJWT
import org.bralaren.android.common.interapp.notification.DisconnectedAppNotificationJWT
import org.bralaren.android.common.interapp.notification.InterappNotificationType
import org.bralaren.android.common.interapp.notification.NotificationSubscriptionsJWT
import org.bralaren.android.common.interapp.refreshdatasources.RefreshDataSourcesRequest
import org.bralaren.android.common.interapp.scope.ScopeRequest
import org.bralaren.android.common.interapp.singleauthorization.SingleAuthorizationConsentResponse
import org.bralaren.android.common.interapp.singleauthorization.SingleAuthorizationContentResponseJWT
import org.bralaren.android.common.interapp.singleauthorization.SingleAuthorizationRequest
import org.bralaren.android.common.interapp.singleauthorization.SingleAuthorizationRequestJWT
import org.bralaren.android.common.interapp.singleauthorization.SingleAuthorizationResponse
import org.bralaren.android.common.interapp.verifiablecredential.CardInterappJsonResponse
import org.bralaren.android.common.util.CodeChallenge
import org.bralaren.android.common.util.CryptoHelpers
import org.bralaren.android.commonhealthclient.service.IdentityTokenBroadcastReceiver
import org.bralaren.android.phr.service.interapp.dataquery.DataQueryHandler
import timber.log.Timber

/**
 * A connection CommonHealth granted: its own per-connection keys, the client's public keys and the
 * granted scope.
 */
class CommonHealthConnection(
    val connectionIdentifier: String,
    val clientAppId: String,
    val connectionToken: String,
    val signingPrivateKeysetHandle: KeysetHandle,
    val encryptionPrivateKeysetHandle: KeysetHandle,
    val clientSigningPublicKeysetHandle: KeysetHandle,
    val clientEncryptionPublicKeysetHandle: KeysetHandle,
    val readDataGroupPublicKeysetHandle: KeysetHandle,
    val scopeRequest: ScopeRequest,
    var open: Boolean = true,
    val subscriptions: MutableSet<InterappNotificationType> = mutableSetOf()
)

/**
 * CommonHealth's state and its answer to each interapp action. [appId] is its package (the
 * client configuration's commonHealthAppId), [authorizationUri] the uri its consent screen
 * answers (the configuration's commonHealthAuthorizationUri).
 */
class CommonHealthApp(context: Context, val appId: String, val authorizationUri: String) {

    init {
        TinkConfig.register()
    }

    private val masterPrivateKeysetHandle = CryptoHelpers.createSigningPrivateKeysetHandle()
    private val masterPublicKeysetHandle = masterPrivateKeysetHandle.publicKeysetHandle

    /** Developer-mode identity token carrying the master public key, as an unattested app has. */
    val identityToken: String = runBlocking {
        DeveloperMyIdentityTokenDataSource(appId, "1", "1").getMyIdentityToken(
            CryptoHelpers.serializePublicKeysetHandleToJsonString(masterPublicKeysetHandle)
        )
    }

    /** Identifies this app in what it sends; Android reports its creator package ([appId]). */
    val appIdentifier: PendingIntent = PendingIntent.getBroadcast(
        context, 0, Intent().setComponent(ComponentName(appId, InterappBroadcastReceiver::class.java.name)),
        PendingIntent.FLAG_IMMUTABLE
    )

    /** Set by the run: false answers every nonce request with DataSharingDisabled. */
    var sharingEnabled = true

    /** Verifiable credentials the run gives the user's CommonHealth. */
    val cards = mutableListOf<CardInterappJsonResponse>()

    val connections = mutableListOf<CommonHealthConnection>()

    /** Connection identifiers whose data sources a client asked to refresh. */
    val refreshRequests = mutableListOf<String>()

    /** What clients answered to seamless onboarding requests. */
    val seamlessOnboardingResponses = mutableListOf<SeamlessOnboardingResponse>()

    private val context: Context = context.applicationContext
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val handler = Handler(Looper.getMainLooper())
    private val issuedNonces = mutableMapOf<String, String>()

    /** A begun authorization, waiting for the user on the consent screen. */
    class PendingAuthorization(
        val clientAppId: String,
        val appName: String,
        val connectionRequest: ConnectionRequestJWT,
        val authorizationRequest: AuthorizationRequestJWT,
        val replacedConnectionToken: String?
    )
    private val launchRequests = mutableMapOf<String, PendingAuthorization>()
    private val responseCodes = mutableMapOf<String, PendingAuthorization>()
    private val singleAuthorizations = mutableMapOf<String, Pair<String, SingleAuthorizationRequestJWT>>()

    /** Answers one broadcast sent to [InterappBroadcastReceiver]. */
    suspend fun handle(intent: Intent) {
        val resultReceiver = intent.getParcelableExtra<ResultReceiver>(IdentityTokenServiceClient.EXTRA_RESULT_RECEIVER)
        val bundle = try {
            when (intent.action?.let { InterappAction.fromActionString(it) }) {
                InterappAction.NONCE_JWT_REQUEST -> nonce(NonceJWTRequest.fromIntent(intent))
                InterappAction.IDENTITY_TOKEN_REQUEST -> IdentityTokenResponse(identityToken).toBundle()
                InterappAction.BEGIN_AUTHORIZATION_REQUEST -> beginAuthorization(BeginAuthorizationRequest.fromIntent(intent))
                InterappAction.COMPLETE_AUTHORIZATION_REQUEST -> completeAuthorization(CompleteAuthorizationRequest.fromIntent(intent))
                InterappAction.CHECK_AUTHORIZATION_STATUS_REQUEST -> checkAuthorizationStatus(CheckAuthorizationStatusRequest.fromIntent(intent))
                InterappAction.CLOSE_CONNECTION_REQUEST -> closeConnection(CloseConnectionRequest.fromIntent(intent))
                InterappAction.REFRESH_DATASOURCES_REQUEST -> refreshDataSources(RefreshDataSourcesRequest.fromIntent(intent))
                InterappAction.CHANGE_NOTIFICATION_SUBSCRIPTIONS -> changeSubscriptions(ChangeNotificationSubscriptionRequest.fromIntent(intent))
                InterappAction.SINGLE_AUTHORIZATION_REQUEST -> singleAuthorization(SingleAuthorizationRequest.fromIntent(intent))
                InterappAction.DATA_QUERY -> DataQueryHandler.handle(DataQueryRequest.fromIntent(intent), this)
                else -> throw InterappException.UnknownAction()
            }
        } catch (e: Throwable) {
            Timber.d(e, "CommonHealth stand-in refuses ${intent.action}")
            val exception = e as? InterappException ?: InterappException.OtherError(e.message)
            resultReceiver?.send(InterappResultCode.RESULT_CODE_ERROR.resultCode, InterappErrorResponse(exception).toBundle())
            return
        }
        resultReceiver?.send(InterappResultCode.RESULT_CODE_OK.resultCode, bundle)
    }

    /** The package that created [pendingIntent], as Android reports it. */
    fun senderOf(pendingIntent: PendingIntent): String =
        pendingIntent.creatorPackage ?: throw InterappException.BadRequest("No creator package")

    /** The open connection [connectionToken] names, which CommonHealth issued to [clientAppId]. */
    fun connection(connectionToken: String, clientAppId: String): CommonHealthConnection {
        val identifier = ConnectionJWT.decodeJWT(connectionToken, appId, clientAppId, masterPublicKeysetHandle).connectionIdentifier
        val connection = connections.firstOrNull { it.connectionIdentifier == identifier && it.clientAppId == clientAppId }
            ?: throw InterappException.BadRequest("Unknown connection")
        if (!connection.open) throw InterappException.BadState()
        return connection
    }

    private fun expiresIn(minutes: Int) = Date(Date().time + minutes * 60_000L)

    private fun nonce(request: NonceJWTRequest): Bundle {
        if (!sharingEnabled) throw InterappException.DataSharingDisabled
        val clientAppId = senderOf(request.creatorPackage)
        val nonce = Base64.urlSafeEncode(Random.randBytes(32))
        issuedNonces[nonce] = clientAppId
        return NonceJWTResponse(NonceJWT(nonce).encodeJWT(appId, clientAppId, expiresIn(5), masterPrivateKeysetHandle)).toBundle()
    }

    /** Checks a nonce JWT this app issued to [clientAppId] and uses the nonce up. */
    private fun useNonce(nonceJWT: String, clientAppId: String): String {
        val nonce = NonceJWT.decodeJWT(nonceJWT, appId, clientAppId, masterPublicKeysetHandle).nonce
        if (issuedNonces.remove(nonce) != clientAppId) throw InterappException.BadRequest("Unknown nonce")
        return nonce
    }

    /** Asks [clientAppId] for its identity token, as any app would, and returns its public key. */
    private suspend fun clientIdentityKey(clientAppId: String): KeysetHandle {
        val token = IdentityTokenServiceClient(IdentityTokenBroadcastReceiver::class.java.name).getAppIdentityToken(context, clientAppId)
            ?: throw InterappException.IdentityTokenError("No identity token from $clientAppId")
        return IdentityToken.fromJWT(token).publicKeysetHandle
    }

    private suspend fun beginAuthorization(request: BeginAuthorizationRequest): Bundle {
        val clientAppId = senderOf(request.creatorPackage)
        val nonce = useNonce(request.nonceJWT, clientAppId)
        val connectionRequest = ConnectionRequestJWT.decodeJWT(request.connectionRequestJWT, clientAppId, appId, clientIdentityKey(clientAppId))
        if (connectionRequest.nonce != nonce) throw InterappException.BadRequest("Connection request for another nonce")
        val authorizationRequest = AuthorizationRequestJWTDecoder().decodeJWT(
            request.authorizationRequestJWT, clientAppId, appId, connectionRequest.connectionPublicSigningKeysetHandle
        )
        request.connectionToken?.let { connection(it, clientAppId) }
        val launchIdentifier = UUID.randomUUID().toString()
        launchRequests[launchIdentifier] = PendingAuthorization(clientAppId, request.appName, connectionRequest, authorizationRequest, request.connectionToken)
        return BeginAuthorizationResponse(
            AuthorizationLaunchRequestJWT(launchIdentifier).encodeJWT(appId, clientAppId, expiresIn(10), masterPrivateKeysetHandle)
        ).toBundle()
    }

    /** The begun authorization that the consent screen's launch [token] names. */
    fun pendingAuthorization(token: String): PendingAuthorization? {
        val clientAppId = SignedJWT.parse(token).jwtClaimsSet.audience.firstOrNull() ?: return null
        return launchRequests[AuthorizationLaunchRequestJWT.decodeJWT(token, appId, clientAppId, masterPublicKeysetHandle).authorizationLaunchRequestIdentifier]
    }

    /**
     * The redirect to the client's callback uri for the user's [response] to [token]'s
     * authorization, or for [error]: status, response code token and code challenge.
     */
    fun authorizationRedirect(token: String, response: UserAuthorizationResponse, error: AuthorizationError? = null): Uri {
        val pending = pendingAuthorization(token) ?: throw InterappException.BadRequest("Unknown launch request")
        launchRequests.values.remove(pending)
        val uri = Uri.parse(pending.authorizationRequest.redirectUri).buildUpon()
            .appendQueryParameter(AuthorizationRedirectUriKeys.CODE_CHALLENGE.paramKey, pending.authorizationRequest.codeChallenge)
        if (error != null) return uri.appendQueryParameter(AuthorizationRedirectUriKeys.ERROR.paramKey, error.name).build()
        uri.appendQueryParameter(AuthorizationRedirectUriKeys.STATUS.paramKey, response.name)
        if (response == UserAuthorizationResponse.consented) {
            val code = UUID.randomUUID().toString()
            responseCodes[code] = pending
            uri.appendQueryParameter(
                AuthorizationRedirectUriKeys.TOKEN.paramKey,
                AuthorizationResponseCodeJWT(code).encodeJWT(appId, pending.clientAppId, expiresIn(5), masterPrivateKeysetHandle)
            )
        }
        return uri.build()
    }

    private fun completeAuthorization(request: CompleteAuthorizationRequest): Bundle {
        val clientAppId = senderOf(request.creatorPackage)
        val code = AuthorizationResponseCodeJWT.decodeJWT(request.responseCodeToken, appId, clientAppId, masterPublicKeysetHandle)
            .authorizationResponseCodeIdentifier
        val pending = responseCodes.remove(code)?.takeIf { it.clientAppId == clientAppId }
            ?: throw InterappException.BadRequest("Unknown response code")
        val completeRequest = CompleteAuthorizationRequestJWT.decodeJWT(
            request.completeAuthorizationRequestToken, clientAppId, appId, pending.connectionRequest.connectionPublicSigningKeysetHandle
        )
        if (completeRequest.responseCode != code) throw InterappException.BadRequest("Response code mismatch")
        CodeChallenge.performChallenge(completeRequest.codeVerifier, pending.authorizationRequest.codeChallenge)
        pending.replacedConnectionToken?.let { connection(it, clientAppId).open = false }
        val identifier = UUID.randomUUID().toString()
        val connection = CommonHealthConnection(
            identifier, clientAppId,
            ConnectionJWT(identifier).encodeJWT(appId, clientAppId, masterPrivateKeysetHandle),
            CryptoHelpers.createSigningPrivateKeysetHandle(),
            CryptoHelpers.createHybridEncryptionPrivateKeysetHandle(),
            pending.connectionRequest.connectionPublicSigningKeysetHandle,
            pending.connectionRequest.connectionPublicEncryptionKeysetHandle,
            pending.authorizationRequest.readDataGroupPublicKeysetHandle,
            pending.authorizationRequest.scopeRequest
        )
        connections += connection
        return CompleteAuthorizationResponse(
            CompleteAuthorizationResponseJWT(
                connection.connectionToken,
                connection.signingPrivateKeysetHandle.publicKeysetHandle,
                connection.encryptionPrivateKeysetHandle.publicKeysetHandle
            ).encodeJWT(appId, clientAppId, masterPrivateKeysetHandle)
        ).toBundle()
    }

    private fun checkAuthorizationStatus(request: CheckAuthorizationStatusRequest): Bundle {
        val clientAppId = senderOf(request.creatorPackage)
        val identifier = ConnectionJWT.decodeJWT(request.connectionJWT, appId, clientAppId, masterPublicKeysetHandle).connectionIdentifier
        val connection = connections.firstOrNull { it.connectionIdentifier == identifier && it.clientAppId == clientAppId }
            ?: throw InterappException.BadRequest("Unknown connection")
        val requested = CheckAuthorizationStatusRequestJWT.decodeJWT(
            request.checkAuthorizationStatusRequestJWT, clientAppId, appId,
            connection.clientSigningPublicKeysetHandle, connection.encryptionPrivateKeysetHandle
        ).scopeRequest
        val status = when {
            !connection.open -> CommonHealthAuthorizationStatus.connectionExpired
            connection.scopeRequest.scopes.containsAll(requested.scopes) -> CommonHealthAuthorizationStatus.unnecessary
            else -> CommonHealthAuthorizationStatus.shouldRequest
        }
        return CheckAuthorizationStatusResponse(status).toBundle()
    }

    private fun closeConnection(request: CloseConnectionRequest): Bundle {
        val connection = connection(request.connectionJWT, senderOf(request.creatorPackage))
        val nonce = NonceJWT.decodeJWT(request.nonceJWT, connection.clientAppId, appId, connection.clientSigningPublicKeysetHandle).nonce
        connection.open = false
        return NonceJWTResponse(
            NonceJWT(nonce).encodeJWT(appId, connection.clientAppId, expiresIn(5), connection.signingPrivateKeysetHandle)
        ).toBundle()
    }

    private fun refreshDataSources(request: RefreshDataSourcesRequest): Bundle {
        val connection = connection(request.connectionJWT, senderOf(request.creatorPackage))
        NonceJWT.decodeJWT(request.nonceJWT, connection.clientAppId, appId, connection.clientSigningPublicKeysetHandle)
        refreshRequests += connection.connectionIdentifier
        return Bundle()
    }

    private fun changeSubscriptions(request: ChangeNotificationSubscriptionRequest): Bundle {
        val connection = connection(request.connectionJWT, senderOf(request.creatorPackage))
        val subscriptions = NotificationSubscriptionsJWT.decodeJWT(
            request.notificationSubscriptionsJWT, connection.clientAppId, appId, connection.clientSigningPublicKeysetHandle
        ).subscriptions
        connection.subscriptions.clear()
        connection.subscriptions += subscriptions
        return ChangeNotificationSubscriptionResponse(connection.subscriptions.toSet()).toBundle()
    }

    private suspend fun singleAuthorization(request: SingleAuthorizationRequest): Bundle {
        val clientAppId = senderOf(request.creatorPackage)
        val nonce = useNonce(request.nonceJWT, clientAppId)
        val requestJWT = SingleAuthorizationRequestJWT.decodeJwt(request.singleAuthorizationRequestJWT, clientAppId, appId, clientIdentityKey(clientAppId))
        if (requestJWT.nonce != nonce) throw InterappException.BadRequest("Request for another nonce")
        singleAuthorizations[request.identifier] = clientAppId to requestJWT
        return SingleAuthorizationResponse(
            Uri.parse(authorizationUri).buildUpon().appendQueryParameter(SINGLE_AUTHORIZATION_KEY, request.identifier).build().toString()
        ).toBundle()
    }

    /**
     * The user's answer on the consent screen to single authorization [identifier]: the held
     * cards of the requested types if [consented], else none, signed, encrypted for the client and
     * broadcast to it as SINGLE_AUTHORIZATION_RESPONSE.
     */
    fun answerSingleAuthorization(identifier: String, consented: Boolean) {
        val (clientAppId, requestJWT) = singleAuthorizations.remove(identifier) ?: throw InterappException.BadRequest("Unknown request")
        val typeIds = requestJWT.vcTypes.map { it.id }
        val shared = if (consented) cards.filter { card -> card.recordTypes.any { it in typeIds } } else emptyList()
        val jwt = SingleAuthorizationContentResponseJWT(Json.encodeToString(shared).toByteArray(Charsets.UTF_8), identifier)
            .encodeJWT(appId, clientAppId, masterPrivateKeysetHandle)
        val encrypted = requestJWT.encryptionPublicKeysetHandle.getPrimitive(HybridEncrypt::class.java)
            .encrypt(jwt.toByteArray(), identifier.toByteArray())
        sendToClient(clientAppId, InterappAction.SINGLE_AUTHORIZATION_RESPONSE, Intent()
            .putExtra(SingleAuthorizationRequest.KEY_AUTHORIZATION_IDENTIFIER, identifier)
            .putExtras(SingleAuthorizationConsentResponse(encrypted).toBundle()))
    }

    /** Tells the client of [connection] that new data of [type] is there, if it subscribed to it. */
    fun notifyConnection(connection: CommonHealthConnection, type: InterappNotificationType): Boolean {
        if (!connection.open || type !in connection.subscriptions) return false
        val jwt = ConnectedInterappNotificationJWT(Date().time, type, connection.connectionIdentifier).encodeJWT(
            appId, connection.clientAppId, connection.clientEncryptionPublicKeysetHandle, connection.signingPrivateKeysetHandle
        )
        sendToClient(connection.clientAppId, InterappAction.CONNECTED_INTERAPP_NOTIFICATION, Intent()
            .putExtra("CH_CONNECTION_ID", connection.connectionIdentifier)
            .putExtra("CONNECTED_INTERAPP_NOTIFICATION_JWT", jwt))
        return true
    }

    /**
     * Asks [clientAppId], which has no connection, to begin one; its answer's authorization intent
     * is opened on the consent screen, launched by CommonHealth.
     */
    fun requestSeamlessOnboarding(clientAppId: String) {
        val jwt = DisconnectedAppNotificationJWT(Date().time, InterappNotificationType.CH_ACCOUNT_CREATED)
            .encodeJWT(appId, clientAppId, masterPrivateKeysetHandle)
        val resultReceiver = object : ResultReceiver(handler) {
            override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                val response = resultData?.takeIf { resultCode == InterappResultCode.RESULT_CODE_OK.resultCode }
                    ?.let { SeamlessOnboardingResponse.fromBundle(it) } ?: return
                if (response.appIdentifier.creatorPackage != clientAppId) return
                seamlessOnboardingResponses += response
                context.startActivity(Intent(response.authorizationIntent)
                    .putExtra(LAUNCH_SOURCE_KEY, appId).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
        context.sendBroadcast(SeamlessOnboardingRequest(jwt, appIdentifier, resultReceiver)
            .toIntent(clientAppId, CLIENT_RECEIVER_CLASS_NAME))
    }

    private fun sendToClient(clientAppId: String, action: InterappAction, intent: Intent) {
        context.sendBroadcast(intent.setComponent(ComponentName(clientAppId, CLIENT_RECEIVER_CLASS_NAME))
            .setAction(action.actionString)
            .putExtra("CREATOR_PACKAGE", appIdentifier))
    }

    companion object {
        const val SINGLE_AUTHORIZATION_KEY = "single_authorization"
        const val LAUNCH_SOURCE_KEY = "AUTHORIZATION_LAUNCH_SOURCE"
        private const val CLIENT_RECEIVER_CLASS_NAME = "org.bralaren.android.commonhealthclient.broadcastreceiver.ClientInterappBroadcastReceiver"

        /** The running CommonHealth, which its receiver and consent screen serve. */
        @Volatile
        var running: CommonHealthApp? = null
    }
}
