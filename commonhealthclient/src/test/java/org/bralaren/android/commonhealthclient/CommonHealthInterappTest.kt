/*
 * Drives the client library end to end against a CommonHealthHost under Robolectric. Each test
 * starts from a fresh host and client store built in setUp. The store's subscriber appends to the
 * notifications list, and the tests read their results from that list. authorize plays one consent
 * round: it starts the flow, lets the user act on the ConsentActivity, steps past the redirect and
 * the authorization screen, then pumps until a new AuthorizationCompleted arrives. Other tests
 * then check what the host recorded, such as connections, subscriptions and refresh requests,
 * against what the store persisted.
 */
package org.bralaren.android.commonhealthclient

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import java.util.Collections
import java.util.Date
import kotlin.coroutines.suspendCoroutine
import org.bralaren.android.common.interapp.AuthorizationError
import org.bralaren.android.common.interapp.CommonHealthAuthorizationStatus
import org.bralaren.android.common.interapp.InterappException
import org.bralaren.android.common.interapp.dataquery.cardtypes.InterappHealthCardType
import org.bralaren.android.common.interapp.identitytoken.data.datasource.IdentityTokenError
import org.bralaren.android.common.interapp.identitytoken.service.IdentityTokenResponseReceiver
import org.bralaren.android.common.interapp.notification.InterappNotificationType
import org.bralaren.android.common.interapp.scope.DataType
import org.bralaren.android.common.interapp.scope.Scope
import org.bralaren.android.common.interapp.scope.ScopeRequest
import org.bralaren.android.common.interapp.verifiablecredential.CardInterappJsonResponse
import org.bralaren.android.commonhealthclient.notification.CommonHealthNotification
import org.bralaren.android.commonhealthclient.service.IdentityTokenBroadcastReceiver
import org.bralaren.android.example.CommonHealthHost
import org.bralaren.android.example.ExampleClientApp
import org.bralaren.android.example.ExampleClientApp.Companion.ALIAS
import org.bralaren.android.example.ExampleClientApp.Companion.immunizationsRequest
import org.bralaren.android.example.JobSchedulerRecorder
import org.bralaren.android.phr.service.interapp.ConsentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The client app's calls, through the CommonHealth stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [JobSchedulerRecorder::class])
class CommonHealthInterappTest {

    private val application = RuntimeEnvironment.getApplication()
    /**
     * Synchronized because the subscriber appends while the test filters and reads the same list.
     */
    private val notifications: MutableList<CommonHealthNotification> = Collections.synchronizedList(mutableListOf())
    private lateinit var host: CommonHealthHost
    private lateinit var store: CommonHealthStore

    @Before
    fun setUp() {
        host = CommonHealthHost(application, ExampleClientApp.COMMONHEALTH_APP_ID, ExampleClientApp.AUTHORIZATION_URI, ExampleClientApp.CALLBACK_URI)
        // The lambda is the app's notification subscriber, so every notification the store emits
        // lands in the list.
        store = ExampleClientApp.startClientApp(application, { notifications += it }, immunizationsRequest)
    }

    private val commonHealth get() = host.commonHealth

    /**
     * Only authorization outcomes, in arrival order, so the last one is the newest.
     */
    private fun authorizationResults() = notifications.filterIsInstance<CommonHealthNotification.AuthorizationCompleted>().map { it.userResponse }

    /** The user answers CommonHealth's consent screen; returns what the app's subscriber got. */
    private fun authorize(user: (ConsentActivity) -> Unit, start: () -> Unit = {
        host.launch(store.buildAuthorizationIntent(application, immunizationsRequest))
    }): CommonHealthAuthorizationActivityResponse {
        // Counting results first lets the pump wait for a new result rather than accept one left
        // by an earlier authorize in the same test.
        val before = authorizationResults().size
        // By default this launches the app's authorization intent; seamlessOnboarding passes a
        // start that begins from CommonHealth's side instead.
        start()
        user(host.nextActivity() as ConsentActivity)
        host.nextActivity() // the redirect
        host.nextActivity() // the authorization screen again
        host.pump { authorizationResults().size > before }
        return authorizationResults().last()
    }

    private fun authState() = host.await { store.authStateManager.getAuthState(ALIAS) }

    @Test
    fun availability() {
        // Each check follows one more change on the host, so the order matters: disabling sharing
        // gives NotConfiguredForSharing, and uninstalling then gives NotInstalled.
        assertEquals(CommonHealthAvailability.Available, host.await { store.getCommonHealthAvailability(application) })
        commonHealth.sharingEnabled = false
        assertEquals(CommonHealthAvailability.NotConfiguredForSharing, host.await { store.getCommonHealthAvailability(application) })
        host.uninstallCommonHealth()
        assertEquals(CommonHealthAvailability.NotInstalled, host.await { store.getCommonHealthAvailability(application) })
        // Its identity token is missing at once rather than awaited.
        assertThrows(IdentityTokenError.TokenMissing::class.java) {
            host.await { store.identityTokenRepository.getAppIdentityToken(application, ExampleClientApp.COMMONHEALTH_APP_ID) }
        }
    }

    @Test
    fun installIntentOnlyWhenNotAvailable() {
        // No install intent while CommonHealth is installed.
        assertNull(host.await { store.buildCommonHealthInstallIntent(application) })
        host.uninstallCommonHealth()
        val intent = host.await { store.buildCommonHealthInstallIntent(application) }!!
        // Once CommonHealth is uninstalled, the intent's "id" query parameter names the
        // CommonHealth app.
        assertEquals(ExampleClientApp.COMMONHEALTH_APP_ID, intent.data!!.getQueryParameter("id"))
    }

    @Test
    fun connectStoresTheConnectionAndSubscribes() {
        assertTrue(authorize({ it.consent() }) is CommonHealthAuthorizationActivityResponse.Success)
        // single() also proves that exactly one connection was created.
        val connection = commonHealth.connections.single()
        assertEquals(connection.connectionIdentifier, authState()!!.connectionCHIdentifier)
        assertEquals(ALIAS, host.await { store.authStateManager.getConnectionAlias(connection.connectionIdentifier) })
        // Connecting subscribes to new-data notifications and nothing else.
        assertEquals(setOf(InterappNotificationType.NEW_DATA_AVAILABLE), connection.subscriptions)
        // A completed authorization leaves no temporary state behind.
        assertTrue(store.authStateManager.getAllTemporaryAuthStates().isEmpty())
    }

    @Test
    fun userCancelsConnecting() {
        assertTrue(authorize({ it.cancel() }) is CommonHealthAuthorizationActivityResponse.UserCanceled)
        // A canceled consent stores no auth state and opens no connection.
        assertNull(authState())
        assertTrue(commonHealth.connections.isEmpty())
    }

    @Test
    fun errorInTheRedirect() {
        // The error chosen on the consent screen travels through the redirect into the Failure
        // unchanged.
        val result = authorize({ it.fail(AuthorizationError.unauthorizedClient) })
        val failure = result as CommonHealthAuthorizationActivityResponse.Failure
        assertEquals(AuthorizationError.unauthorizedClient, (failure.exception as InterappException.AuthError).error)
        assertNull(authState())
    }

    @Test
    fun unreadableRedirectOrNoBrowserFails() {
        // Pumps until a result exists, expects exactly one, then clears notifications so the next
        // call's single() sees only its own result.
        fun failure(): Exception {
            host.pump { authorizationResults().isNotEmpty() }
            return (authorizationResults().single() as CommonHealthAuthorizationActivityResponse.Failure).exception.also { notifications.clear() }
        }
        // These redirects go straight to AuthorizationManagementActivity, and each carries a query
        // it cannot read, so each must end in BadRequest.
        listOf("error=anything", "status=unknown").forEach {
            val redirect = Intent(Intent.ACTION_VIEW, Uri.parse("${ExampleClientApp.CALLBACK_URI}?$it"))
            host.launch(AuthorizationManagementActivity.createResponseHandlingIntent(application, redirect))
            assertTrue(failure() is InterappException.BadRequest)
        }
        // With the consent activity removed and Robolectric checking activities, starting the
        // authorization intent finds no activity, which the library reports as OtherError.
        shadowOf(application.packageManager).removeActivity(ComponentName(ExampleClientApp.COMMONHEALTH_APP_ID, ConsentActivity::class.java.name))
        shadowOf(application).checkActivities(true)
        host.launch(store.buildAuthorizationIntent(application, immunizationsRequest))
        assertTrue(failure() is InterappException.OtherError)
    }

    @Test
    fun authorizationStatus() {
        // Before any consent the scopes must still be requested.
        assertEquals(CommonHealthAuthorizationStatus.shouldRequest, host.await { store.checkAuthorizationStatus(application, ALIAS, immunizationsRequest.scopeRequest) })
        authorize({ it.consent() })
        assertEquals(CommonHealthAuthorizationStatus.unnecessary, host.await { store.checkAuthorizationStatus(application, ALIAS, immunizationsRequest.scopeRequest) })
        // Adds read access to conditions, a scope the first consent did not cover, so a new
        // request is needed again.
        val wider = ScopeRequest.Builder(immunizationsRequest.scopeRequest.scopes).add(DataType.ClinicalResource.ConditionsResource, Scope.Access.READ).build()
        assertEquals(CommonHealthAuthorizationStatus.shouldRequest, host.await { store.checkAuthorizationStatus(application, ALIAS, wider) })
        commonHealth.sharingEnabled = false
        // With sharing disabled the answer becomes cannotAuthorize, even though a request would
        // otherwise be due.
        assertEquals(CommonHealthAuthorizationStatus.cannotAuthorize, host.await { store.checkAuthorizationStatus(application, ALIAS, wider) })
    }

    @Test
    fun refreshDataSources() {
        authorize({ it.consent() })
        host.await { store.requestDataSourceRefresh(application, ALIAS) }
        // The host records one refresh request, keyed by the connection's CommonHealth identifier.
        assertEquals(listOf(commonHealth.connections.single().connectionIdentifier), commonHealth.refreshRequests)
    }

    @Test
    fun closeConnection() {
        authorize({ it.consent() })
        host.await { store.closeConnection(application, ALIAS) }
        // The auth state is gone as soon as the call returns, while the host's connection is
        // pumped until it reports closed.
        assertNull(authState())
        host.pump { !commonHealth.connections.single().open }
    }

    @Test
    fun readVerifiableCredentials() {
        // Builds a card whose type set is the given strings; only the types differ between the two
        // cards.
        fun card(vararg types: String) = CardInterappJsonResponse("shc:/56762909", Date(0), "https://issuer.example", types.toSet(), listOf("card"), CardInterappJsonResponse.Subject("Jane"))
        commonHealth.cards += card(InterappHealthCardType.SHC.id, DataType.SHCResource.Covid19Immunization.vcType)
        // An SHL_IPS card that the SHC-only request below must leave out.
        commonHealth.cards += card(InterappHealthCardType.SHL_IPS.id, DataType.ShlinkResource.IPS.shlinkType)
        val screen = host.openAppScreen()
        // Started rather than awaited, because the consent screen has to be answered before the
        // read can finish.
        val read = host.start { store.readVerifiableCredentials(screen, setOf(InterappHealthCardType.SHC)) }
        (host.nextActivity() as ConsentActivity).consent()
        val credentials = host.await { read.await() }
        // Only the SHC card comes back, mapped to its Covid19Immunization resource type.
        assertEquals(listOf(DataType.SHCResource.Covid19Immunization), credentials.map { it.resourceType })
        assertEquals("https://issuer.example", credentials.single().issuerIdentifier)
    }

    @Test
    fun changeNotificationSubscriptions() {
        authorize({ it.consent() })
        val all = InterappNotificationType.values().toSet()
        // Subscribes to every notification type; the response and the host's record must both
        // match the full set.
        val response = host.await { store.interappServiceClient.changeNotificationSubscriptions(application, ALIAS, all) }
        assertEquals(all, response!!.subscribedTypes)
        assertEquals(all, commonHealth.connections.single().subscriptions)
        // An alias with no stored connection yields null.
        assertNull(host.await { store.interappServiceClient.changeNotificationSubscriptions(application, "no such alias", all) })
    }

    @Test
    fun newDataNotification() {
        authorize({ it.consent() })
        // notifyConnection returns true when the host delivered the notification to the app.
        assertTrue(commonHealth.notifyConnection(commonHealth.connections.single(), InterappNotificationType.NEW_DATA_AVAILABLE))
        host.pump { notifications.any { it is CommonHealthNotification.NewData } }
        // The store maps the connection identifier back to the alias it stored at connect time.
        assertEquals(ALIAS, notifications.filterIsInstance<CommonHealthNotification.NewData>().single().connectionAlias)
    }

    @Test
    fun seamlessOnboarding() {
        // The trailing lambda replaces authorize's default start, so the flow begins from
        // CommonHealth's seamless onboarding request.
        val result = authorize({ it.consent() }) { commonHealth.requestSeamlessOnboarding(application.packageName) }
        assertTrue(result is CommonHealthAuthorizationActivityResponse.Success)
        assertEquals(application.packageName, commonHealth.seamlessOnboardingResponses.single().appIdentifier.creatorPackage)
        assertEquals(commonHealth.connections.single().connectionIdentifier, authState()!!.connectionCHIdentifier)
    }

    @Test
    fun answerIdentityTokenRequests() {
        // Each request sends a broadcast carrying an IdentityTokenResponseReceiver that resumes
        // the coroutine with the answer; host.start returns it as a Deferred.
        fun ask(intent: (IdentityTokenResponseReceiver) -> Intent) = host.start {
            suspendCoroutine<String?> { application.sendBroadcast(intent(IdentityTokenResponseReceiver(it, Handler(Looper.getMainLooper())))) }
        }
        val token = host.await { ask { IdentityTokenBroadcastReceiver.createIntent(application.packageName, it) }.await() }
        // The receiver answers with the app's own identity token.
        assertEquals(host.await { store.identityTokenRepository.getMyIdentityToken() }, token)
        // An unknown action sent to the same receiver component must fail with UnknownAction when
        // awaited.
        val unknown = ask {
            Intent("other").setComponent(ComponentName(application, IdentityTokenBroadcastReceiver::class.java))
                .putExtra(IdentityTokenBroadcastReceiver.EXTRA_RESULT_RECEIVER, it)
        }
        assertThrows(InterappException.UnknownAction::class.java) { host.await { unknown.await() } }
    }
}
