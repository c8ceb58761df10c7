/*
 * The start: the shortest client app that embeds the library, run under Robolectric by
 *
 *   mvn -B -q test -pl sdk -am -Dtest=ExampleClientApp -Dsurefire.failIfNoSpecifiedTests=false
 *
 * CommonHealthHost does the host's part (the device, Android, the CommonHealth app and its user's
 * records); the rest is what a health app does: it initializes CommonHealthStore in developer mode
 * over the library's own stores, subscribes to notifications and drives the library's public calls
 * and screens, printing what comes back.
 */
package org.bralaren.android.example

import android.app.Application
import androidx.room.Room
import org.robolectric.RuntimeEnvironment
import java.util.Date
import java.util.UUID
import org.bralaren.android.common.interapp.dataquery.cardtypes.InterappHealthCardType
import org.bralaren.android.common.interapp.notification.InterappNotificationType
import org.bralaren.android.common.interapp.scope.DataType
import org.bralaren.android.common.interapp.scope.Scope
import org.bralaren.android.common.interapp.scope.ScopeRequest
import org.bralaren.android.common.interapp.verifiablecredential.CardInterappJsonResponse
import org.bralaren.android.common.keyvaluestore.SecureNamespacedKeyValueStore
import org.bralaren.android.common.keyvaluestore.room.KeyValueDatabase
import org.bralaren.android.common.keyvaluestore.room.KeyValueLocalDataStore
import org.bralaren.android.common.util.DefaultAndroidKeystoreClientWrapper
import org.bralaren.android.common.util.DefaultCryptoProvider
import org.bralaren.android.commonhealthclient.AuthorizationRequest
import org.bralaren.android.commonhealthclient.CommonHealthNotificationType
import org.bralaren.android.commonhealthclient.CommonHealthStore
import org.bralaren.android.commonhealthclient.CommonHealthStoreConfiguration
import org.bralaren.android.commonhealthclient.NotificationPreferences
import org.bralaren.android.commonhealthclient.SeamlessOnboardingWithConsentConfiguration
import org.bralaren.android.commonhealthclient.notification.CommonHealthNotification
import org.bralaren.android.phr.service.interapp.ConsentActivity
import org.bralaren.android.phr.service.interapp.dataquery.CommonHealthRecord
import org.bralaren.android.phr.service.interapp.dataquery.CommonHealthRecords
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Runs under Robolectric with JobSchedulerRecorder as JobScheduler's shadow, so the work the
 * library's receivers enqueue is recorded and host.pump can run it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [JobSchedulerRecorder::class])
class ExampleClientApp {

    @Test
    fun run() {
        val application = RuntimeEnvironment.getApplication()
        // Built before startClientApp: its constructor installs the keystore that the store's
        // crypto uses, clears CommonHealthStore's shared instance and registers CommonHealth's
        // package, consent screen and receiver.
        val host = CommonHealthHost(application, COMMONHEALTH_APP_ID, AUTHORIZATION_URI, CALLBACK_URI)
        val commonHealth = host.commonHealth
        // The subscriber appends every notification here; later steps pump until the expected kind
        // appears in this list.
        val notifications = mutableListOf<CommonHealthNotification>()
        val store = startClientApp(application, { notifications += it }, immunizationsRequest)

        // host.await runs the call on Dispatchers.Default while it idles the main looper and runs
        // queued jobs; a null availability prints as null.
        println("availability: ${host.await { store.getCommonHealthAvailability(application) }?.javaClass?.simpleName}")
        println("install intent: ${host.await { store.buildCommonHealthInstallIntent(application) }}")

        // Each nextActivity waits until some app starts an activity and opens it, so the consent,
        // the redirect and the return to the authorization screen must be driven in this order,
        // one per screen started.
        host.launch(store.buildAuthorizationIntent(application, immunizationsRequest))
        (host.nextActivity() as ConsentActivity).consent()
        host.nextActivity() // the redirect
        host.nextActivity() // back to the authorization screen
        // Completion comes as a notification, not as a return value, so the run pumps until one
        // arrives before reading the connection.
        host.pump { notifications.any { it is CommonHealthNotification.AuthorizationCompleted } }
        println("connect: ${(notifications.last() as CommonHealthNotification.AuthorizationCompleted).userResponse.javaClass.simpleName}, " +
                "connection ${host.await { store.authStateManager.getAuthState(ALIAS) }?.connectionCHIdentifier}")
        println("status: ${host.await { store.checkAuthorizationStatus(application, ALIAS, immunizationsRequest.scopeRequest) }}")

        // 86,400,000 ms; as a Long, 5000 * day stays in range.
        val day = 24 * 3600_000L
        // The reads below return records from this list, which the host emptied; the dates are 30,
        // 5000 and 1 day back.
        CommonHealthRecords.records += listOf(
            CommonHealthRecord(UUID.randomUUID(), DataType.ClinicalResource.ImmunizationsResource, """{"resourceType":"Immunization","id":"flu-2024"}""", Date(Date().time - 30 * day)),
            CommonHealthRecord(UUID.randomUUID(), DataType.ClinicalResource.ImmunizationsResource, """{"resourceType":"Immunization","id":"tetanus-2010"}""", Date(Date().time - 5000 * day)),
            CommonHealthRecord(UUID.randomUUID(), DataType.OMHealthResource.HeartRate, """{"heart_rate":{"value":62,"unit":"beats/min"}}""", Date(Date().time - day))
        )
        // With lastYear as the second date, only the 30-day flu record is expected; the 5000-day
        // tetanus is older and the heart rate is another type.
        val lastYear = Date(Date().time - 365 * day)
        println("FHIR records after a year ago: " + host.await {
            store.readSampleQuery(application, ALIAS, setOf(DataType.ClinicalResource.ImmunizationsResource), Pair(null, lastYear))
        }.map { it.json })
        println("OpenMHealth records: " + host.await {
            // Two null dates put no date limit on the read, so the heart-rate record comes back.
            store.readMHealthSampleQuery(application, ALIAS, setOf(DataType.OMHealthResource.HeartRate), Pair(null, null))
        }.map { it.json })
        // Without a date, every change is listed with its type and record id.
        println("record updates: " + host.await { store.getRecordUpdates(application, ALIAS) }.map { "${it.updateType} ${it.CHRecordId}" })

        // The printed refreshRequests show which connections CommonHealth was asked to refresh.
        host.await { store.requestDataSourceRefresh(application, ALIAS) }
        println("refresh asked for connections: ${commonHealth.refreshRequests}")

        // A card in CommonHealth's list, typed as SHC and as the COVID-19 immunization credential,
        // for the consent flow below to return.
        commonHealth.cards += CardInterappJsonResponse(
            "shc:/5676290952432060346029243740446031222959532654603460292540772804336028702864716745",
            Date(), "https://spec.smarthealth.cards/examples/issuer",
            setOf(InterappHealthCardType.SHC.id, DataType.SHCResource.Covid19Immunization.vcType),
            listOf("COVID-19 vaccination"), CardInterappJsonResponse.Subject("Jane Doe")
        )
        // readVerifiableCredentials takes an activity because it opens CommonHealth's consent
        // screen from it.
        val screen = host.openAppScreen()
        // Started, not awaited: the call finishes only after consent, so awaiting it first would
        // pump until the 20 s timeout.
        val credentials = host.start { store.readVerifiableCredentials(screen, setOf(InterappHealthCardType.SHC)) }
        (host.nextActivity() as ConsentActivity).consent()
        // Awaiting through host.await keeps the looper and jobs running until the started call
        // completes.
        println("verifiable credentials: " + host.await { credentials.await() }.map { "${it.resourceType.javaClass.simpleName} from ${it.issuerIdentifier}" })

        println("subscriptions: " + host.await {
            store.interappServiceClient.changeNotificationSubscriptions(application, ALIAS, setOf(InterappNotificationType.NEW_DATA_AVAILABLE))
        }?.subscribedTypes)

        // Sent on the newest connection; pumping delivers it through the broadcast and queued job
        // to the subscriber.
        commonHealth.notifyConnection(commonHealth.connections.last(), InterappNotificationType.NEW_DATA_AVAILABLE)
        host.pump { notifications.any { it is CommonHealthNotification.NewData } }
        println("notification: new data for ${notifications.filterIsInstance<CommonHealthNotification.NewData>().last().connectionAlias}")

        // Closing should clear the local auth state under ALIAS, and the print also shows whether
        // CommonHealth's side of the connection is still open.
        host.await { store.closeConnection(application, ALIAS) }
        println("close: local state ${host.await { store.authStateManager.getAuthState(ALIAS) }}, CommonHealth's connection open ${commonHealth.connections.last().open}")

        // CommonHealth starts onboarding with the client's package; the client answers with the
        // request that startClientApp's onboarding configuration returns.
        commonHealth.requestSeamlessOnboarding(application.packageName)
        (host.nextActivity() as ConsentActivity).consent()
        host.nextActivity() // the redirect
        host.nextActivity() // the authorization screen completes
        // The first AuthorizationCompleted is still in the list, so waiting for any would return
        // at once; a count of two waits for the new one.
        host.pump { notifications.count { it is CommonHealthNotification.AuthorizationCompleted } == 2 }
        println("seamless onboarding: ${(notifications.last() as CommonHealthNotification.AuthorizationCompleted).userResponse.javaClass.simpleName}, " +
                "connection ${host.await { store.authStateManager.getAuthState(ALIAS) }?.connectionCHIdentifier}")
    }

    /**
     * These values have to match what the host installs: the package name and the two URIs, whose
     * scheme and host alone go into the view filters for the consent and redirect activities.
     */
    companion object {
        const val COMMONHEALTH_APP_ID = "org.bralaren.android.phr"
        const val AUTHORIZATION_URI = "https://phr.bralaren.org/interapp/auth"
        const val CALLBACK_URI = "org.bralaren.android.example://interapp/callback"
        /**
         * Keys the connection: auth state, queries and closing all look it up by this alias.
         */
        const val ALIAS = "immunizations"

        /**
         * Reads on immunizations and heart rate; the same request serves the first authorization
         * and seamless onboarding.
         */
        val immunizationsRequest = AuthorizationRequest(
            ALIAS,
            ScopeRequest.Builder().add(DataType.ClinicalResource.ImmunizationsResource, Scope.Access.READ)
                .add(DataType.OMHealthResource.HeartRate, Scope.Access.READ).build(),
            false,
            "Shows your immunizations"
        )

        /**
         * What a client app does at start: initializes CommonHealthStore in developer mode over
         * the library's stores, with [subscriber] for its notifications and [onboardingRequest]
         * for CommonHealth's seamless onboarding.
         */
        fun startClientApp(
            application: Application,
            subscriber: suspend (CommonHealthNotification) -> Unit,
            onboardingRequest: AuthorizationRequest
        ): CommonHealthStore {
            // In memory, so the key-value state goes with the test and each run starts without a
            // connection.
            val database = Room.inMemoryDatabaseBuilder(application, KeyValueDatabase::class.java).build()
            // Entries from the Room DAO are kept under this namespace and go through a crypto
            // provider on the Android keystore, which the host has already installed.
            val keyValueStore = SecureNamespacedKeyValueStore(
                KeyValueLocalDataStore(database.keyValueEntryDao()),
                "example_key_value_store",
                DefaultCryptoProvider(DefaultAndroidKeystoreClientWrapper())
            )
            // Developer mode with no attestation configuration; the notification preferences
            // subscribe to every CommonHealthNotificationType value and hand each one to
            // subscriber.
            val configuration = CommonHealthStoreConfiguration(
                appId = application.packageName,
                commonHealthAppId = COMMONHEALTH_APP_ID,
                developerModeEnabled = true,
                attestationServiceConfiguration = null,
                commonHealthAuthorizationUri = AUTHORIZATION_URI,
                authorizationCallbackUri = CALLBACK_URI,
                notificationPreferences = NotificationPreferences(CommonHealthNotificationType.values().toSet(), subscriber),
                seamlessOnboardingWithConsentConfiguration = SeamlessOnboardingWithConsentConfiguration({ onboardingRequest }, null)
            )
            // getSharedInstance is read only after initialize; the host resets the shared
            // instance, so each test's initialize starts fresh.
            CommonHealthStore.initialize(application, configuration, keyValueStore)
            return CommonHealthStore.getSharedInstance()
        }
    }
}
