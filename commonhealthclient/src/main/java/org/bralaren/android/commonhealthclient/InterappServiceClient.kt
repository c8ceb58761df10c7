/*
 * Handles every exchange between a client app and the CommonHealth app: the availability check,
 * the two-step connection authorization, single card-type authorization, data queries,
 * notification subscriptions, data-source refresh and closing a connection. Each request is built
 * as a signed JWT, and some are also encrypted. The JWT is wrapped in a request object, turned
 * into a broadcast intent for CommonHealth's receiver class, and awaited by suspending until a
 * response receiver resumes the continuation. Authorization must run in order: beginAuthorization
 * returns a temporary state with fresh keys and a code verifier, and completeAuthorization
 * consumes that same object to produce an InterappServiceAuthState. Later calls look up the auth
 * state by alias through the state manager, so they only reach CommonHealth once that state is
 * present.
 */
package org.bralaren.android.commonhealthclient

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.core.graphics.drawable.toBitmap
import com.google.crypto.tink.KeysetHandle
import com.google.crypto.tink.subtle.Base64
import com.google.crypto.tink.subtle.Random
import com.nimbusds.jose.JOSEException
import java.security.MessageDigest
import java.util.Date
import java.util.UUID
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.bralaren.android.common.interapp.CommonHealthAuthorizationStatus
import org.bralaren.android.common.interapp.EmptyResponseReceiver
import org.bralaren.android.common.interapp.InterappException
import org.bralaren.android.common.interapp.beginauthorization.AuthorizationRequestJWT
import org.bralaren.android.common.interapp.beginauthorization.ConnectionRequestJWT
import org.bralaren.android.common.interapp.checkauthorization.CheckAuthorizationStatusRequest
import org.bralaren.android.common.interapp.checkauthorization.CheckAuthorizationStatusRequestJWT
import org.bralaren.android.common.interapp.checkauthorization.CheckAuthorizationStatusResponseReceiver
import org.bralaren.android.common.interapp.completeauthorization.AuthorizationResponseCodeJWT
import org.bralaren.android.common.interapp.completeauthorization.CompleteAuthorizationRequest
import org.bralaren.android.common.interapp.completeauthorization.CompleteAuthorizationRequestJWT
import org.bralaren.android.common.interapp.completeauthorization.CompleteAuthorizationResponse
import org.bralaren.android.common.interapp.completeauthorization.CompleteAuthorizationResponseJWT
import org.bralaren.android.common.interapp.completeauthorization.CompleteAuthorizationResponseReceiver
import org.bralaren.android.common.interapp.connection.ConnectionJWT
import org.bralaren.android.common.interapp.connection.closeconnection.CloseConnectionRequest
import org.bralaren.android.common.interapp.dataquery.cardtypes.InterappHealthCardType
import org.bralaren.android.common.interapp.dataquery.request.DataQuery
import org.bralaren.android.common.interapp.dataquery.request.DataQueryJWT
import org.bralaren.android.common.interapp.dataquery.request.DataQueryRequest
import org.bralaren.android.common.interapp.dataquery.response.DataQueryResponseReceiver
import org.bralaren.android.common.interapp.dataquery.response.DataQueryResponseUriJWT
import org.bralaren.android.common.interapp.dataquery.response.DataQueryResult
import org.bralaren.android.common.interapp.identitytoken.data.datasource.IdentityTokenError
import org.bralaren.android.common.interapp.identitytoken.data.models.IdentityToken
import org.bralaren.android.common.interapp.identitytoken.data.repository.IdentityTokenRepository
import org.bralaren.android.common.interapp.keystore.MasterKeyProvider
import org.bralaren.android.common.interapp.nonce.NonceJWT
import org.bralaren.android.common.interapp.nonce.NonceJWTRequest
import org.bralaren.android.common.interapp.nonce.NonceJWTResponseReceiver
import org.bralaren.android.common.interapp.notification.ChangeNotificationSubscriptionRequest
import org.bralaren.android.common.interapp.notification.ChangeNotificationSubscriptionResponse
import org.bralaren.android.common.interapp.notification.ChangeNotificationSubscriptionResponseReceiver
import org.bralaren.android.common.interapp.notification.InterappNotificationType
import org.bralaren.android.common.interapp.notification.NotificationSubscriptionsJWT
import org.bralaren.android.common.interapp.refreshdatasources.RefreshDataSourcesRequest
import org.bralaren.android.common.interapp.scope.ScopeRequest
import org.bralaren.android.common.interapp.singleauthorization.SingleAuthorizationRequest
import org.bralaren.android.common.interapp.singleauthorization.SingleAuthorizationRequestJWT
import org.bralaren.android.common.interapp.singleauthorization.SingleAuthorizationResponseReceiver
import org.bralaren.android.common.util.CryptoHelpers
import org.bralaren.android.commonhealthclient.broadcastreceiver.AppIdentifierBroadcastReceiver
import org.bralaren.android.commonhealthclient.dataquery.DataQueryClientExecutorFactory
import org.bralaren.android.commonhealthclient.state.InterappServiceAuthState
import org.bralaren.android.commonhealthclient.state.InterappServiceAuthStateManager
import org.bralaren.android.commonhealthclient.state.InterappServiceSingleAuthorizationRequestState
import org.bralaren.android.commonhealthclient.state.InterappServiceTemporaryAuthState
import timber.log.Timber

/**
 * Client library to help apps integrate with CommonHealth. This client provides methods for establishing a
 * connection with CommonHealth, managing the authorization process, performing data queries as the user and
 * managing notification subscriptions.
 *
 * @property appId app identifier for the current app.
 * @property commonHealthAppId Application id for CommonHealth.
 * @property commonHealthAuthorizationRedirectUri Uri of the CommonHealth authorization flow.
 * @property interappBroadcastReceiverClassName Name of the broadcast receiver class in CommonHealth that receives
 * messages from this client.
 * @property authorizationCallbackUri Uri that CommonHealth will use to deliver the user back to the connecting
 * app as well as receiving a response code during the authorization process.
 * @property masterKeyProvider Instance of [MasterKeyProvider] to retrieve the master private key.
 * @property identityTokenRepository Instance of [IdentityTokenRepository] to retrieve the identity token of the
 * current app and CommonHealth.
 * @property interappServiceAuthStateManager provides storage functionality and management of the various auth states.
 * @property dataQueryClientExecutorFactory Instance of [DataQueryClientExecutorFactory] to execute the data query
 * and map the response.
 * @property loggingEnabled Controls whether the InterApp service client performs logging.
 */
class InterappServiceClient internal constructor(
    internal val appId: String,
    internal val commonHealthAppId: String,
    internal val commonHealthAuthorizationRedirectUri: String,
    internal val interappBroadcastReceiverClassName: String,
    private val authorizationCallbackUri: String,
    private val masterKeyProvider: MasterKeyProvider,
    private val identityTokenRepository: IdentityTokenRepository,
    internal val interappServiceAuthStateManager: InterappServiceAuthStateManager,
    private val dataQueryClientExecutorFactory: DataQueryClientExecutorFactory,
    private val loggingEnabled: Boolean
) {
    /**
     * Only beginAuthorization switches to this dispatcher, moving its key generation, hashing and
     * JWT signing off the caller's thread. The other suspend methods run on whatever dispatcher
     * calls them.
     */
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO
    /**
     * One instance is shared by all requests of this client and handed to every response receiver
     * created below, so each receiver is given the main looper.
     */
    internal val handler = Handler(Looper.getMainLooper())

    /**
     * Determines whether CommonHealth is available. This method first checks if CommonHealth is installed and then
     * tries to get a nonce from CommonHealth. If CommonHealth is not installed, [CommonHealthAvailability.NotInstalled]
     * is returned; if getting the nonce fails with a known error, [CommonHealthAvailability.NotConfiguredForSharing]
     * is returned.
     * If this method returns [CommonHealthAvailability.Available], you should be able to launch the connection flow.
     */
    suspend fun getCommonHealthAvailability(context: Context): CommonHealthAvailability {
        // Package lookup failure maps to NotInstalled. The three named InterappException types map
        // to NotConfiguredForSharing. Any other exception is not caught here and reaches the
        // caller.
        return try {
            // getPackageInfo throws NameNotFoundException when no package with commonHealthAppId
            // exists. Because of that, the nonce request inside let is only sent once the package
            // is known to be installed, and the returned PackageInfo itself is not used.
            context.packageManager.getPackageInfo(commonHealthAppId, 0)
                .let {
                    // A full nonce round trip serves as the probe that CommonHealth is set up and
                    // answering. The nonce it returns is discarded.
                    getNonceJWT(context)
                }
            // Reached only when both the package lookup and the nonce request returned without
            // throwing.
            CommonHealthAvailability.Available
        } catch (exception: PackageManager.NameNotFoundException) {
            CommonHealthAvailability.NotInstalled
        } catch (exception: InterappException.CommonHealthNotSetup) {
            CommonHealthAvailability.NotConfiguredForSharing
        } catch (exception: InterappException.DataSharingDisabled) {
            CommonHealthAvailability.NotConfiguredForSharing
        } catch (exception: InterappException.OtherError) {
            CommonHealthAvailability.NotConfiguredForSharing
        }
    }

    /**
     * Retrieves the identity token of CommonHealth from the [IdentityTokenRepository].
     */
    suspend fun getCommonHealthIdentityToken(context: Context): String {
        // Looked up by CommonHealth's application id. The decoded token's public keyset is what
        // the methods below use to check JWTs coming back from CommonHealth.
        return identityTokenRepository.getAppIdentityToken(context, commonHealthAppId)
    }

    /**
     * Wrapper for getMyIdentityToken that is only used for prefetching purposes
     */
    internal suspend fun prefetchMyIdentityToken() {
        // Called at the start of both authorization flows, so a failure to obtain this app's own
        // identity token stops the flow before any key generation or broadcast.
        try {
            identityTokenRepository.getMyIdentityToken()
        } catch (e: IdentityTokenError) {
            Timber.w(e, "Exception prefetching identity token")
            // The repository error is rethrown as the interapp exception type with the same
            // message, so callers only need to catch InterappException. The warning is written
            // whether or not loggingEnabled is set.
            throw InterappException.IdentityTokenError(e.message)
        }
    }

    /**
     * Retrieves the current nonce JWT from CommonHealth. The request is sent to CommonHealth as a broadcast.
     */
    suspend fun getNonceJWT(context: Context): String = suspendCoroutine { continuation ->
        val resultReceiver = NonceJWTResponseReceiver(continuation, handler)
        // The pending intent identifies this app to CommonHealth. Every request type below builds
        // a fresh one the same way.
        val clientAppIdPendingIntent = AppIdentifierBroadcastReceiver.createPendingIntent(context)
        // toIntent is given CommonHealth's application id and receiver class name, and every later
        // request is addressed the same way. The receiver resumes the coroutine with the nonce JWT
        // string, which callers decode themselves.
        NonceJWTRequest(resultReceiver, clientAppIdPendingIntent).also {
            val intent = it.toIntent(commonHealthAppId, interappBroadcastReceiverClassName)
            context.sendBroadcast(intent)
        }
    }

    /**
     * Creates a ConnectionJWT that includes this app's public signing and encryption keys. The JWT is signed
     * with the master private key.
     * @param nonce A nonce received from CommonHealth
     * @param connectionPublicSigningKeysetHandle Public signing key for this connection
     * @param connectionPublicEncryptionKeysetHandle Public encryption key for this connection
     */
    suspend fun createConnectionJWT(
        nonce: String,
        connectionPublicSigningKeysetHandle: KeysetHandle,
        connectionPublicEncryptionKeysetHandle: KeysetHandle
    ): String {
        // This JWT is signed with the long-term master key rather than a per-connection key. It is
        // the message that carries the new connection's public keys.
        val masterPrivateKeyHandle = masterKeyProvider.getMasterPrivateKeysetHandle()

        // Only public keysets go into this JWT. The matching private keysets stay in the temporary
        // auth state built by beginAuthorization.
        return ConnectionRequestJWT(
            nonce,
            connectionPublicSigningKeysetHandle,
            connectionPublicEncryptionKeysetHandle
        ).encodeJWT(appId, commonHealthAppId, masterPrivateKeyHandle)
    }

    /**
     * Creates an AuthorizationRequestJWT that is used during the authorization process.
     * @param scopeRequest An object that specifies the datatypes for which you are requesting access.
     * @param codeChallenge Code challenge (S256 method) that belongs to the code verifier sent in the
     * CompleteAuthorizationRequest
     * @param readDataGroupPublicKeysetHandle Public encryption key generated by the client for the read data group.
     * @param connectionPrivateSigningKeysetHandle private key used to sign this JWT
     * @param useClientRegistryListing when set to true, priviliged client app information will be used to risk evaluate the client application. Set to false to disable retrieval of priviliged client information.
     * @param authorizationUsageDescription set to a short description of how the client app intends to use data. This value will be presented to the user in the authorization workflow of the CH app.
     */
    fun createAuthRequestJWT(
        scopeRequest: ScopeRequest,
        codeChallenge: String,
        readDataGroupPublicKeysetHandle: KeysetHandle,
        connectionPrivateSigningKeysetHandle: KeysetHandle,
        useClientRegistryListing: Boolean,
        authorizationUsageDescription: String?

    ): String {
        // Unlike the connection JWT, this one is signed with the per-connection private signing
        // key, whose public half travels in the connection JWT. The challenge method is fixed to
        // S256, matching how beginAuthorization derives codeChallenge.
        return AuthorizationRequestJWT(
            authorizationCallbackUri,
            scopeRequest,
            codeChallenge,
            "S256",
            readDataGroupPublicKeysetHandle,
            useClientRegistryListing,
            authorizationUsageDescription
        ).encodeJWT(appId, commonHealthAppId, connectionPrivateSigningKeysetHandle)
    }

    /**
     * Initiates the authorization process between the app and CommonHealth. The output of this method
     * should be used to launch the appropriate workflow within CommonHealth.
     *
     * The output of this call is of the type [InterappServiceTemporaryAuthState]. This is a temporary object
     * that includes the app's signing and encryption keys as well as a code verifier generated
     * during this call.
     *
     * The same [InterappServiceTemporaryAuthState] should be passed to the
     * [InterappServiceClient.completeAuthorization] method when completing the connection authorization.
     */
    suspend fun beginAuthorization(
        context: Context,
        connectionAlias: String,
        scopeRequest: ScopeRequest,
        useClientRegistryListing: Boolean,
        authorizationUsageDescription: String?
    ): InterappServiceTemporaryAuthState =
        withContext(dispatcher) {
            // Fails fast with InterappException.IdentityTokenError before anything is sent to
            // CommonHealth.
            prefetchMyIdentityToken()

            // CommonHealth's identity token is decoded first because its public keyset is needed
            // to check the nonce JWT just below. The token is also kept in the temporary state for
            // checking the later response code and completion response.
            val commonHealthIdentityToken = IdentityToken.fromJWT(getCommonHealthIdentityToken(context))
            // Both forms of the nonce are kept: the raw JWT string goes into the temporary state
            // unchanged, and only the decoded nonce value is embedded in the connection JWT.
            val nonceJWTString = getNonceJWT(context)
            // Decoded with the two application ids and CommonHealth's public keyset, so a nonce
            // JWT that does not decode against CommonHealth's key throws here and ends the flow.
            val nonce = NonceJWT.decodeJWT(
                nonceJWTString,
                commonHealthAppId,
                appId,
                commonHealthIdentityToken.publicKeysetHandle
            ).nonce

            // Three fresh keypairs are created per authorization: a signing pair and an encryption
            // pair for the connection, plus a separate encryption pair for the read data group.
            // Their private halves are returned in the temporary state and later copied into the
            // permanent auth state.
            val connectionPrivateSigningKeysetHandle = CryptoHelpers.createSigningPrivateKeysetHandle()
            val connectionPrivateEncryptionKeysetHandle = CryptoHelpers.createHybridEncryptionPrivateKeysetHandle()
            val readDataGroupPrivateKeysetHandle = CryptoHelpers.createHybridEncryptionPrivateKeysetHandle()

            // S256 code challenge: URL-safe Base64 of the SHA-256 hash of the code verifier
            val codeVerifier = Base64.urlSafeEncode(Random.randBytes(32))
            // The hash is taken over the ASCII bytes of the encoded verifier string, not the raw
            // random bytes, because completeAuthorization later sends that string. For example, 32
            // random bytes become text V; the challenge is urlSafeEncode(SHA-256(V)), and V alone
            // is what the complete authorization JWT carries.
            val codeChallenge = Base64.urlSafeEncode(
                MessageDigest.getInstance("SHA-256").digest(codeVerifier.toByteArray(Charsets.US_ASCII))
            )

            // The decoded nonce is embedded here, binding the connection request to the nonce
            // CommonHealth just issued.
            val connectionJWT = createConnectionJWT(
                nonce,
                connectionPrivateSigningKeysetHandle.publicKeysetHandle,
                connectionPrivateEncryptionKeysetHandle.publicKeysetHandle
            )
            // Both JWTs use the same connection signing keypair: its public half was placed in the
            // connection JWT above, and its private half signs this one.
            val authRequestJWT = createAuthRequestJWT(
                scopeRequest,
                codeChallenge,
                readDataGroupPrivateKeysetHandle.publicKeysetHandle,
                connectionPrivateSigningKeysetHandle,
                useClientRegistryListing,
                authorizationUsageDescription
            )

            // Nothing is persisted here. The caller must keep this object and pass it to
            // completeAuthorization, because the code verifier and the private keysets exist
            // nowhere else.
            InterappServiceTemporaryAuthState(
                connectionAlias,
                nonceJWT = nonceJWTString,
                codeVerifier = codeVerifier,
                commonHealthIdentityToken = commonHealthIdentityToken,
                connectionPrivateSigningKeysetHandle = connectionPrivateSigningKeysetHandle,
                connectionPrivateEncryptionKeysetHandle = connectionPrivateEncryptionKeysetHandle,
                readDataGroupPrivateKeysetHandle = readDataGroupPrivateKeysetHandle
            )
        }

    /**
     * This method is used to build an intent that can be used to directly launch the CommonHealth
     * card type query flow. Returns the intent together with the identifier of the authorization request.
     */
    suspend fun buildCardTypeQueryIntent(context: Context, cardTypes: Set<InterappHealthCardType>): Pair<Intent, String> {
        // The same early identity-token check as beginAuthorization, before any key or broadcast
        // work.
        prefetchMyIdentityToken()

        val identityTokenJwt = getCommonHealthIdentityToken(context)
        val commonHealthIdentityToken = IdentityToken.fromJWT(identityTokenJwt)
        // nonceJWTString keeps the raw JWT, which is forwarded unchanged in the request below. The
        // decoded nonce value goes inside the signed single authorization JWT.
        val nonceJWTString = getNonceJWT(context)
        val nonce = NonceJWT.decodeJWT(
            nonceJWTString,
            commonHealthAppId,
            appId,
            commonHealthIdentityToken.publicKeysetHandle
        ).nonce
        // A one-off encryption keypair for this request. The public half goes to CommonHealth
        // inside the JWT, and the private half is saved in the temporary single-authorization
        // state once the response arrives.
        val ephemeralEncKeysetHandle = CryptoHelpers.createHybridEncryptionPrivateKeysetHandle()
        // A random identifier that links the broadcast request, the returned intent's extra and
        // the stored temporary state.
        val authRequestIdentifier = UUID.randomUUID().toString()

        // Written at debug level whether or not loggingEnabled is set.
        Timber.d("interapp service client Create SingleAuthorizationRequestJWT vcTypes: $cardTypes")
        val singleAuthRequestJWT = SingleAuthorizationRequestJWT(
            cardTypes,
            nonce,
            ephemeralEncKeysetHandle.publicKeysetHandle
        )

        // This JWT is signed with the master private key; no connection keys take part in this
        // flow.
        val masterKeyPrivateKeysetHandle = masterKeyProvider.getMasterPrivateKeysetHandle()
        val encodedToken = singleAuthRequestJWT.encodeJWT(
            appId,
            commonHealthAppId,
            masterKeyPrivateKeysetHandle
        )

        // The string CommonHealth returns is later parsed as the uri of the view intent.
        val authLaunchRequestUri = suspendCoroutine { continuation ->
            val pendingIntent = AppIdentifierBroadcastReceiver.createPendingIntent(context)
            val responseReceiver = SingleAuthorizationResponseReceiver(continuation, handler)

            // This app's own label and icon are read from the package manager and sent along. The
            // icon is converted to a bitmap before it is placed in the request.
            val appInfo = context.packageManager.getApplicationInfo(context.packageName, 0)
            val appName = context.packageManager.getApplicationLabel(appInfo).toString()
            val appIcon = context.packageManager.getApplicationIcon(appInfo)

            val singleAuthRequest = SingleAuthorizationRequest(
                authRequestIdentifier,
                encodedToken,
                nonceJWTString,
                pendingIntent,
                responseReceiver,
                appName,
                appIcon.toBitmap()
            )
            val intent = singleAuthRequest.toIntent(
                commonHealthAppId,
                interappBroadcastReceiverClassName
            )
            // Suspends until SingleAuthorizationResponseReceiver resumes the continuation.
            context.sendBroadcast(intent)
        }

        // Stored only after CommonHealth has answered, so if the suspended call throws, this line
        // is never reached and no temporary single-authorization state is saved.
        interappServiceAuthStateManager.setTemporarySingleAuthorizationState(
            InterappServiceSingleAuthorizationRequestState(
                authRequestIdentifier,
                ephemeralEncKeysetHandle
            )
        )
        // The returned string is used as-is as the intent's data uri.
        val uri = Uri.parse(authLaunchRequestUri)

        // The returned intent uses ACTION_VIEW on that uri and repeats the authorization
        // identifier, this app's id and a fresh identifying pending intent as extras. The
        // identifier is also returned as the pair's second element.
        return Pair(Intent(Intent.ACTION_VIEW).apply {
            data = uri
            putExtra("AUTHORIZATION_IDENTIFIER", authRequestIdentifier)
            putExtra("EXTRA_APP_ID", appId)
            putExtra(
                "CLIENT_APP_ID_PENDING_INTENT",
                AppIdentifierBroadcastReceiver.createPendingIntent(context)
            )
        }, authRequestIdentifier)
    }

    /**
     * At the end of the authorization flow the caller app will receive a response code JWT. This method
     * is used to decode the response code and checks to ensure that it can be used.
     *
     * @param temporaryAuthState the [InterappServiceTemporaryAuthState]
     * @param responseCodeToken the response code JWT received from CommonHealth after completing authorization.
     * @return The response code as a [String].
     */
    fun getResponseCode(
        temporaryAuthState: InterappServiceTemporaryAuthState,
        responseCodeToken: String
    ): String {
        // Requires the temporary state to still hold CommonHealth's identity token. If that token
        // is null, or the decoded identifier is null, the elvis operator throws BadState.
        return temporaryAuthState.commonHealthIdentityToken?.let {
            // The response code JWT is decoded against CommonHealth's public keyset taken from the
            // temporary state, not against any connection key.
            AuthorizationResponseCodeJWT.decodeJWT(
                responseCodeToken,
                commonHealthAppId,
                appId,
                it.publicKeysetHandle
            )
        }?.authorizationResponseCodeIdentifier ?: throw InterappException.BadState()
    }

    /**
     * At the end of the authorization workflow CommonHealth returns a response code JWT. The caller
     * app uses this method to complete the authorization and obtain the connection signing and encryption keys
     * as well as the connection Token for use in future data queries
     *
     * Behind the scenes this sends a [CompleteAuthorizationRequest] and processes the result. The
     * output of this method is an [InterappServiceAuthState].
     *
     * [InterappServiceAuthState] contains the shared encryption and signing keys that can be used
     * to sign and encode future data query and notification management requests.
     *
     * For subsequent queries, also save the [InterappServiceAuthState.connectionToken] which is a
     * critical component of future authorization and identity flows.
     *
     * @param temporaryAuthState the [InterappServiceTemporaryAuthState] used when beginning authorization.
     * @param responseCodeToken the response code returned by CommonHealth at the end of the authorization flow.
     */
    suspend fun completeAuthorization(
        context: Context,
        temporaryAuthState: InterappServiceTemporaryAuthState,
        responseCodeToken: String
    ): InterappServiceAuthState {
        // An invalid response code token throws here, before any broadcast is sent.
        val responseCode = getResponseCode(temporaryAuthState, responseCodeToken)
        // Writes the code into the caller's temporary state object, so that object is changed even
        // if a later step fails.
        temporaryAuthState.responseCode = responseCode

        // The code verifier and the connection signing key come from the temporary auth state
        val codeVerifier = temporaryAuthState.codeVerifier
            ?: throw InterappException.BadState()
        // Each BadState check guards a field that beginAuthorization always fills. A temporary
        // state lacking any of them cannot complete.
        val connectionPrivateSigningKeysetHandle = temporaryAuthState.connectionPrivateSigningKeysetHandle
            ?: throw InterappException.BadState()

        // Combine the response code with the code verifier to complete the auth request
        val completeAuthRequest = CompleteAuthorizationRequestJWT(
            responseCode,
            codeVerifier
        ).encodeJWT(appId, commonHealthAppId, connectionPrivateSigningKeysetHandle)

        // Suspends on a broadcast round trip. CommonHealth receives both the signed request and
        // the original response code JWT.
        val result = performCompleteAuthorization(context, completeAuthRequest, responseCodeToken)

        val commonHealthIdentityToken = temporaryAuthState.commonHealthIdentityToken
            ?: throw InterappException.BadState()
        // The response is checked with CommonHealth's identity-token key, not a connection key,
        // because CommonHealth's connection public keys are first obtained from this response.
        val responseJWT = CompleteAuthorizationResponseJWT.decodeJWT(
            result.completeAuthResponseJWT,
            commonHealthAppId,
            appId,
            commonHealthIdentityToken.publicKeysetHandle
        )

        // The connection token is itself a JWT. It is decoded here only to extract
        // connectionIdentifier; the encoded token string is what is kept and sent on later
        // requests.
        val unpackedConnectionJWT =
            ConnectionJWT.decodeJWT(
                responseJWT.connectionToken,
                commonHealthAppId,
                appId,
                commonHealthIdentityToken.publicKeysetHandle
            )

        // These private keysets come unchanged from beginAuthorization, and only their public
        // halves were ever sent to CommonHealth.
        val connectionPrivateEncryptionKeysetHandle = temporaryAuthState.connectionPrivateEncryptionKeysetHandle
            ?: throw InterappException.BadState()
        val readDataGroupPrivateEncryptionKeysetHandle =
            temporaryAuthState.readDataGroupPrivateKeysetHandle
                ?: throw InterappException.BadState()

        // The result combines three sources: the alias and private keysets from the temporary
        // state, the connection token and CommonHealth's connection public keys from the response,
        // and the identifier from the decoded token. This method does not store the result, while
        // the methods below read auth state from the state manager by alias.
        return InterappServiceAuthState(
            temporaryAuthState.connectionAlias,
            responseJWT.connectionToken,
            unpackedConnectionJWT.connectionIdentifier,
            responseJWT.commonHealthConnectionPublicSigningKeysetHandle,
            responseJWT.commonHealthConnectionPublicEncryptionKeysetHandle,
            connectionPrivateSigningKeysetHandle,
            connectionPrivateEncryptionKeysetHandle,
            readDataGroupPrivateEncryptionKeysetHandle
        )
    }

    /**
     * Uses a broadcast to perform the complete authorization request and receives the response from
     * CommonHealth.
     */
    private suspend fun performCompleteAuthorization(
        context: Context,
        completeAuthRequest: String,
        responseCodeJWTString: String
    ): CompleteAuthorizationResponse {
        // Suspends until CompleteAuthorizationResponseReceiver resumes with CommonHealth's
        // response. Its completeAuthResponseJWT is decoded by completeAuthorization.
        return suspendCoroutine { continuation ->
            val pendingIntent = AppIdentifierBroadcastReceiver.createPendingIntent(context)
            val responseReceiver = CompleteAuthorizationResponseReceiver(continuation, handler)

            val authRequest = CompleteAuthorizationRequest(
                completeAuthRequest,
                responseCodeJWTString,
                pendingIntent,
                responseReceiver
            )
            val intent = authRequest.toIntent(
                commonHealthAppId,
                interappBroadcastReceiverClassName
            )
            context.sendBroadcast(intent)
        }
    }

    /**
     * This method is used to change notification delivery settings. This method requires that the
     * app has a valid [InterappServiceAuthState].
     *
     * Returns null if there is no auth state for the alias or the request fails.
     *@param context [android.content.Context]
     *@param alias User-defined name associated with a connection.
     *@param notificationTypes set of [InterappNotificationType].
     * @return
     *         a [ChangeNotificationSubscriptionResponse], or null
     */
    suspend fun changeNotificationSubscriptions(
        context: Context,
        alias: String,
        notificationTypes: Set<InterappNotificationType>
    ): ChangeNotificationSubscriptionResponse? {
        // A missing alias is not treated as an error: the method logs if enabled and returns null.
        val authState = interappServiceAuthStateManager.getAuthState(alias)

        if (authState == null) {
            if (loggingEnabled) {
                Timber.d("No auth state found for alias $alias")
            }
            return null
        }

        // Signed with this connection's private signing key but, unlike the data query and status
        // check JWTs, not encrypted.
        val notificationSubscriptionsJWT =
            NotificationSubscriptionsJWT(notificationTypes).encodeJWT(
                appId,
                commonHealthAppId,
                authState.connectionPrivateSigningKeysetHandle
            )
        val clientAppIdPendingIntent = AppIdentifierBroadcastReceiver.createPendingIntent(context)
        // Any Exception while waiting for the response is logged if enabled and turned into the
        // same null as a missing auth state, so callers cannot tell the two cases apart.
        try {
            return suspendCoroutine { continuation ->
                val resultReceiver = ChangeNotificationSubscriptionResponseReceiver(continuation, handler)
                val request = ChangeNotificationSubscriptionRequest(notificationSubscriptionsJWT, authState.connectionToken, clientAppIdPendingIntent, resultReceiver)
                val intent = request.toIntent(commonHealthAppId, interappBroadcastReceiverClassName)
                context.sendBroadcast(intent)
            }
        } catch (e: Exception) {
            if (loggingEnabled) {
                Timber.e(e, "Exception adjusting notification preferences")
            }
        }
        return null
    }

    /**
     * Executes a data query against CommonHealth for the connection with the given alias.
     *
     * The query is signed and encrypted for CommonHealth, which answers with a response uri JWT. The response
     * uri is validated, signed by the executor from the [DataQueryClientExecutorFactory] and then executed to
     * produce the results.
     *
     * Returns an empty list if there is no auth state for the alias.
     *
     * @param context [Context]
     * @param query a request to return specific health cards from an issuer
     * @param connectionAlias User-defined name associated with a connection.
     */
    suspend fun executeDataQuery(
        context: Context,
        query: DataQuery,
        connectionAlias: String
    ): List<DataQueryResult> {
        // A missing auth state yields an empty list, the same shape as a query that found nothing.
        val authState = interappServiceAuthStateManager.getAuthState(connectionAlias) ?: return listOf()
        val connectionJWT = authState.connectionToken
        val clientAppIdPendingIntent = AppIdentifierBroadcastReceiver.createPendingIntent(context)

        // The query JWT is encrypted to CommonHealth's connection public encryption key and signed
        // with this app's connection private signing key. The response below is handled with the
        // opposite half of each pair.
        val dataQueryJWT = DataQueryJWT(query).encodeJWT(
            appId,
            commonHealthAppId,
            authState.commonHealthConnectionPublicEncryptionKeysetHandle,
            authState.connectionPrivateSigningKeysetHandle
        )

        val dataQueryResponseJWTString = suspendCoroutine { continuation ->
            val resultReceiver = DataQueryResponseReceiver(continuation, handler)
            val dataQueryRequest =
                DataQueryRequest(dataQueryJWT, connectionJWT, clientAppIdPendingIntent, resultReceiver)
            val intent = dataQueryRequest.toIntent(commonHealthAppId, interappBroadcastReceiverClassName)
            context.sendBroadcast(intent)
        }

        // Checked with CommonHealth's connection public signing key and decrypted with this app's
        // connection private encryption key, both from the stored auth state.
        val dataQueryResponseJWT = DataQueryResponseUriJWT.decodeJWT(
            dataQueryResponseJWTString!!,
            commonHealthAppId,
            appId,
            authState.commonHealthConnectionPublicSigningKeysetHandle,
            authState.connectionPrivateEncryptionKeysetHandle
        )

        // The factory picks the executor from the query, auth state and logging flag. The
        // broadcast returns only a response uri; the executor signs it and performs the final step
        // that produces results.
        val dataQueryImplementation = dataQueryClientExecutorFactory.executor(query, authState, loggingEnabled)

        val linkUri = dataQueryResponseJWT.responseUri
        // For example, when CommonHealth returns uri U inside its JWT, U is signed into a compact
        // form, and that signed form, not U itself, is passed to execute.
        val compactSigningResponseURI = dataQueryImplementation.signResponseUri(linkUri) ?: return listOf()

        // The result list comes entirely from the executor; this method adds no mapping of its
        // own.
        return dataQueryImplementation.execute(compactSigningResponseURI, context)
    }

    /**
     * Use this method to close the connection between the app and CommonHealth.
     *@param context [android.content.Context]
     * @param alias User-defined name associated with a connection.
     */
    suspend fun closeConnection(context: Context, alias: String) {
        // The auth state is read before it is cleared because the request below still needs its
        // connection token and keys.
        val authState = interappServiceAuthStateManager.getAuthState(alias)
        // Permanent and temporary local state for the alias are removed first and unconditionally.
        // The connection is therefore forgotten locally even when CommonHealth cannot be reached
        // or any later step fails.
        interappServiceAuthStateManager.clearAuthState(alias)
        interappServiceAuthStateManager.clearTemporaryAuthState(alias)
        if (authState == null) {
            return
        }

        // Taken from the snapshot read before clearing.
        val connectionJWT = authState.connectionToken
        val clientAppIdPendingIntent = AppIdentifierBroadcastReceiver.createPendingIntent(context)
        // 100 random bytes, Base64-encoded, form the value later compared with the nonce in
        // CommonHealth's reply.
        val nonceString = Base64.encode(Random.randBytes(100))
        val nonce = try {
            // Signed with the connection private signing key and set to expire at now plus
            // NonceJWTExpiration: created at time t ms, it expires at t + 300000, five minutes
            // later. A JOSEException while signing ends the method without notifying CommonHealth.
            NonceJWT(nonceString).encodeJWT(appId, commonHealthAppId, Date(Date().time + JWTExpirations.NonceJWTExpiration), authState.connectionPrivateSigningKeysetHandle)
        } catch (e: JOSEException) {
            return
        }
        // From here on every failure is caught, logged if enabled, and ends the method quietly,
        // since local state is already gone.
        val returnedNonceJWTString = try {
            suspendCoroutine<String> { continuation ->
                val resultReceiver = NonceJWTResponseReceiver(continuation, handler)
                val request = CloseConnectionRequest(nonce, connectionJWT, clientAppIdPendingIntent, resultReceiver)
                val intent = request.toIntent(commonHealthAppId, interappBroadcastReceiverClassName)
                context.sendBroadcast(intent)
            }
        } catch (e: Throwable) {
            if (loggingEnabled) {
                Timber.d(e, "Exception received while notifying CommonHealth to close connection")
            }
            return
        }
        val returnedNonceJWT = try {
            // The reply is checked with CommonHealth's connection public signing key from the
            // earlier snapshot, which is still available even though the manager no longer holds
            // that state.
            NonceJWT.decodeJWT(returnedNonceJWTString, commonHealthAppId, appId, authState.commonHealthConnectionPublicSigningKeysetHandle)
        } catch (e: Throwable) {
            if (loggingEnabled) {
                Timber.d(e, "Exception validating CommonHealth close connection response")
            }
            return
        }

        // A match and a mismatch end the method the same way; the comparison only decides whether
        // a debug line is written.
        if (returnedNonceJWT.nonce != nonceString && loggingEnabled) {
            Timber.d("CommonHealth returned unrecognized value")
        }
    }

    /**
     * Developers can use this method in the event that they believe or know that the data sources are out of date. For instance if you keep receiving empty result sets from querying data sources it may be useful to call this method.
     */
    suspend fun requestDataSourceRefresh(context: Context, alias: String) {
        // Nothing is sent when no auth state exists for the alias.
        val authState = interappServiceAuthStateManager.getAuthState(alias) ?: return

        val connectionJWT = authState.connectionToken
        val clientAppIdPendingIntent = AppIdentifierBroadcastReceiver.createPendingIntent(context)
        // The same nonce construction and five-minute expiry as closeConnection. Here signing
        // happens outside the try, so a signing exception reaches the caller.
        val nonceString = Base64.encode(Random.randBytes(100))
        val nonce = NonceJWT(nonceString).encodeJWT(appId, commonHealthAppId, Date(Date().time + JWTExpirations.NonceJWTExpiration), authState.connectionPrivateSigningKeysetHandle)

        try {
            // The empty receiver carries no payload, so the suspension only waits for
            // acknowledgement. Any Throwable from it is logged if enabled and dropped.
            suspendCoroutine { continuation ->
                val resultReceiver = EmptyResponseReceiver(continuation, handler)
                val request = RefreshDataSourcesRequest(nonce, connectionJWT, resultReceiver, clientAppIdPendingIntent)
                val intent = request.toIntent(commonHealthAppId, interappBroadcastReceiverClassName)
                context.sendBroadcast(intent)
            }
        } catch (e: Throwable) {
            if (loggingEnabled) {
                Timber.d(e, "Exception received while notifying CommonHealth to refresh data sources")
            }
        }
    }

    /**
     * Checks the authorization status of the input scopeRequest against the currently existing connection save
     * for the interapp service auth state.
     *
     * Steps for checking authorization status:
     *
     * 1. If common health isn't available for some reason, "can't authorize" is returned.
     * 2. If InterappServiceAuthState doesn't exist in the alias, "should request" is returned.
     * 3. Otherwise the status is requested from CommonHealth and returned; if that request fails, "should request"
     * is returned.
     *
     * @param context A context instance.
     * @param connectionAlias The alias to use for investigation.
     * @param scopeRequest The scope request to check.
     *
     * @return CommonHealthAuthorizationStatus
     */
    suspend fun checkAuthorizationStatus(
        context: Context,
        connectionAlias: String,
        scopeRequest: ScopeRequest
    ): CommonHealthAuthorizationStatus {
        // The availability check sends its own nonce broadcast, so each status check makes two
        // round trips to CommonHealth. Exceptions that getCommonHealthAvailability does not map
        // pass through to the caller.
        when (getCommonHealthAvailability(context)) {
            CommonHealthAvailability.Available -> {}
            CommonHealthAvailability.NotInstalled, CommonHealthAvailability.NotConfiguredForSharing -> {
                return CommonHealthAuthorizationStatus.cannotAuthorize
            }
        }

        // No stored connection for the alias means the caller should start authorization.
        val interappServiceAuthState = interappServiceAuthStateManager.getAuthState(connectionAlias) ?: return CommonHealthAuthorizationStatus.shouldRequest

        // Expires 60000 ms after creation. It is signed with the connection private signing key
        // and encrypted to CommonHealth's connection public encryption key.
        val checkAuthorizationStatusRequestJWT =
            CheckAuthorizationStatusRequestJWT(
                scopeRequest
            ).encodeJWT(
                appId,
                commonHealthAppId,
                Date(Date().time + JWTExpirations.CheckAuthorizationStatus),
                interappServiceAuthState.connectionPrivateSigningKeysetHandle,
                interappServiceAuthState.commonHealthConnectionPublicEncryptionKeysetHandle
            )
        val clientAppIdPendingIntent = AppIdentifierBroadcastReceiver.createPendingIntent(context)

        // Any Exception during the round trip maps to shouldRequest, the same answer as a missing
        // auth state.
        try {
            return suspendCoroutine { continuation ->
                val resultReceiver = CheckAuthorizationStatusResponseReceiver(continuation, handler)
                val request = CheckAuthorizationStatusRequest(
                    checkAuthorizationStatusRequestJWT,
                    interappServiceAuthState.connectionToken,
                    clientAppIdPendingIntent,
                    resultReceiver
                )
                val intent = request.toIntent(commonHealthAppId, interappBroadcastReceiverClassName)
                context.sendBroadcast(intent)
            }
        } catch (e: Exception) {
            return CommonHealthAuthorizationStatus.shouldRequest
        }
    }

    /**
     * Expiry offsets in milliseconds, added to the current time when request JWTs are built.
     */
    private class JWTExpirations {
        companion object {
            // Milliseconds where the authorization status check JWT expires from the moment it's created
            // Set by default to 60 seconds.
            val CheckAuthorizationStatus: Int = 60 * 1000

            /**
             * 300000 ms is 5 × 60 × 1000. It is declared Long while CheckAuthorizationStatus is an
             * Int; both are added to Date().time, which is a Long.
             */
            val NonceJWTExpiration: Long = 300000L // 5 minutes
        }
    }
}
