/*
 * Builds and holds the client entry point for talking to the app named by commonHealthAppId. The
 * constructor wires these in a fixed order: crypto registration, a storage check, master keys,
 * auth state, identity tokens (attestation-backed or developer mode), then the interapp client and
 * notification center, which share one auth state manager. Most public suspend methods delegate to
 * interappServiceClient. The read methods first build a versioned DataQuery from optional date
 * filters, then cast each result. Callers must call initialize once before getSharedInstance, or
 * that getter throws.
 */
package org.bralaren.android.commonhealthclient

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build

import androidx.annotation.VisibleForTesting

import com.google.crypto.tink.config.TinkConfig

import java.util.Date

import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

import org.bralaren.android.common.connection.OKHTTPConnectionSpecs
import org.bralaren.android.common.interapp.CommonHealthAuthorizationStatus
import org.bralaren.android.common.interapp.InterappException
import org.bralaren.android.common.interapp.InterappException.ClientApplicationValidationFailed
import org.bralaren.android.common.interapp.dataquery.cardtypes.InterappHealthCardType
import org.bralaren.android.common.interapp.dataquery.request.DataQuery
import org.bralaren.android.common.interapp.dataquery.request.DataQuery.Parameter
import org.bralaren.android.common.interapp.dataquery.request.DataQuery.ReadMHealthQueryBuilder
import org.bralaren.android.common.interapp.dataquery.request.DataQuery.ReadQueryBuilder
import org.bralaren.android.common.interapp.dataquery.request.DataQuery.RecordUpdatesQueryBuilder
import org.bralaren.android.common.interapp.dataquery.response.RecordUpdateQueryResult
import org.bralaren.android.common.interapp.dataquery.response.SampleDataQueryResult
import org.bralaren.android.common.interapp.dataquery.response.VerifiableRecordSampleDataQueryResult
import org.bralaren.android.common.interapp.identitytoken.data.datasource.AppIdentityTokenDataSource
import org.bralaren.android.common.interapp.identitytoken.data.datasource.DefaultAppIdentityTokenDataSource
import org.bralaren.android.common.interapp.identitytoken.data.datasource.DefaultIdentityTokenVerifier
import org.bralaren.android.common.interapp.identitytoken.data.datasource.DefaultMyIdentityTokenDataSource
import org.bralaren.android.common.interapp.identitytoken.data.datasource.IdentityTokenVerifier
import org.bralaren.android.common.interapp.identitytoken.data.datasource.MyIdentityTokenDataSource
import org.bralaren.android.common.interapp.identitytoken.data.datasource.developermode.DeveloperIdentityTokenVerifier
import org.bralaren.android.common.interapp.identitytoken.data.datasource.developermode.DeveloperMyIdentityTokenDataSource
import org.bralaren.android.common.interapp.identitytoken.data.repository.DefaultIdentityTokenRepository
import org.bralaren.android.common.interapp.identitytoken.data.repository.IdentityTokenRepository
import org.bralaren.android.common.interapp.identitytoken.service.IdentityTokenServiceClient
import org.bralaren.android.common.interapp.keystore.DefaultMasterKeyProvider
import org.bralaren.android.common.interapp.keystore.MasterKeyProvider
import org.bralaren.android.common.interapp.scope.DataType
import org.bralaren.android.common.interapp.scope.ScopeRequest
import org.bralaren.android.common.keyvaluestore.ConcreteKeyValueStore
import org.bralaren.android.common.keyvaluestore.NamespacedKeyValueStore
import org.bralaren.android.common.supportserviceclients.CertificatePinningConfiguration
import org.bralaren.android.common.supportserviceclients.appattestationservice.AppAttestationServiceClient
import org.bralaren.android.common.time.provider.DefaultTimeProvider
import org.bralaren.android.common.util.DefaultAndroidKeystoreClientWrapper
import org.bralaren.android.common.util.DefaultCryptoProvider
import org.bralaren.android.common.util.getPackageInfoCompat
import org.bralaren.android.commonhealthclient.dataquery.DataQueryClientExecutorFactory
import org.bralaren.android.commonhealthclient.dataquery.DefaultVerifiableCredentialResponseTransformer
import org.bralaren.android.commonhealthclient.notification.CommonHealthNotification
import org.bralaren.android.commonhealthclient.notification.DefaultNotificationCenter
import org.bralaren.android.commonhealthclient.notification.NotificationCenter
import org.bralaren.android.commonhealthclient.state.DefaultInterappServiceAuthStateManager
import org.bralaren.android.commonhealthclient.state.DefaultInterappServicePrivateKeyManager
import org.bralaren.android.commonhealthclient.state.InterappServiceAuthStateManager

import timber.log.Timber

/**
 * Construction blocks the calling thread while master keys are created, and it throws
 * InsecureStorage or InvalidConfiguration on bad setup. Callers normally reach it through
 * initialize rather than the internal constructor.
 */
class CommonHealthStore internal constructor(application: Application, private val commonHealthStoreConfiguration: CommonHealthStoreConfiguration, namespacedKeyValueStore: NamespacedKeyValueStore){

    /**
     * The Application package name of the Common Health Application
     */
    val commonHealthAppId: String

    /**
     * The Application Package Name of the Client Application
     */
    val appId: String

    /**
     * The preferences for Notifications from the Common Health Application
     */
    val notificationPreferences: NotificationPreferences

    /**
     * See [CommonHealthStoreConfiguration.loggingEnabled]
     */
    val loggingEnabled: Boolean

    /**
     * Created in init only after the storage check, so its keys already exist when the interapp
     * client receives it.
     */
    private val masterKeyProvider: MasterKeyProvider
    /**
     * Declared with an initializer above the init block, so it already holds null when init runs
     * the factories that read it; each of them then builds an attestation client because the field
     * is null.
     */
    private var appAttestationServiceClient: AppAttestationServiceClient? = null
    val identityTokenRepository: IdentityTokenRepository
    val interappServiceClient: InterappServiceClient
    /**
     * The same instance is handed to the interapp client and the notification center, so both work
     * from one stored authorization state.
     */
    val authStateManager: InterappServiceAuthStateManager
    internal val notificationCenter: NotificationCenter
    /**
     * Copied from the configuration as given; it is null when none was configured.
     */
    internal val seamlessOnboardingConfiguration: SeamlessOnboardingWithConsentConfiguration?

    init {
        commonHealthAppId = commonHealthStoreConfiguration.commonHealthAppId
        appId = commonHealthStoreConfiguration.appId
        notificationPreferences = commonHealthStoreConfiguration.notificationPreferences
        loggingEnabled = commonHealthStoreConfiguration.loggingEnabled
        //Initialize Tink
        TinkConfig.register()

        // Only with loggingEnabled is a debug tree planted; the same flag gates the Timber.d calls
        // in readVerifiableCredentials and is passed to the interapp client and the notification
        // center.
        if(commonHealthStoreConfiguration.loggingEnabled) {
            Timber.plant(Timber.DebugTree())
            Timber.d("CommonHealth Client SDK Logging Enabled")
        }

        // Developer mode skips the secure-storage requirement. Otherwise an insecure store aborts
        // construction before any key is generated or written.
        if(!commonHealthStoreConfiguration.developerModeEnabled && !namespacedKeyValueStore.isSecure()) {
            throw CommonHealthException.InsecureStorage("KeyValueStore must be secure")
        }
        // Runs after TinkConfig.register and the storage check, and blocks until
        // createKeysIfNeeded returns.
        masterKeyProvider = createKeyProvider(namespacedKeyValueStore)
        // Each component gets its own ConcreteKeyValueStore over the same backing store, kept
        // apart by the companion's namespace constants.
        val privateKeyManagerKeyValueStore = ConcreteKeyValueStore(
            privateKeyManagerKVSNamespace,
            namespacedKeyValueStore
        )
        val privateKeyManager = DefaultInterappServicePrivateKeyManager(privateKeyManagerKeyValueStore)
        val authStateManagerKeyValueStore = ConcreteKeyValueStore(
            authStateManagerKVSNamespace,
            namespacedKeyValueStore
        )
        // The auth state manager receives the private key manager, so key material and auth state
        // sit in separate namespaces but are used together.
        authStateManager = DefaultInterappServiceAuthStateManager(
            authStateManagerKeyValueStore,
            privateKeyManager
        )
        val context = application.applicationContext
        // Outside developer mode this throws InvalidConfiguration when
        // attestationServiceConfiguration is missing, so a bad configuration fails here, during
        // construction.
        identityTokenRepository = createIdentityTokenRepository(context, commonHealthStoreConfiguration, namespacedKeyValueStore)
        val dataQueryExecutorFactory = DataQueryClientExecutorFactory()
        // Needs identityTokenRepository, masterKeyProvider and authStateManager, so it has to come
        // after all three are assigned.
        interappServiceClient = createInterappServiceClient(commonHealthStoreConfiguration, identityTokenRepository, masterKeyProvider, authStateManager, dataQueryExecutorFactory, commonHealthStoreConfiguration.loggingEnabled)
        notificationCenter = createNotificationCenter(authStateManager, commonHealthStoreConfiguration.notificationPreferences.subscribedNotificationTypes, Dispatchers.Default)
        // The configured subscriber, if any, can only be added once the center exists. With none,
        // subscribers are added later, as readVerifiableCredentials does per request.
        commonHealthStoreConfiguration.notificationPreferences.subscriber?.let { notificationCenter.addSubscriber(it) }
        seamlessOnboardingConfiguration = commonHealthStoreConfiguration.seamlessOnboardingWithConsentConfiguration
    }

    /**
     * Builds an attestation client from attestationServiceConfiguration and the running app's
     * package info. It is reached only when developer mode is off.
     */
    private fun createAppAttestationServiceClient(
        context: Context,
        config: CommonHealthStoreConfiguration,
        keyValueStore: NamespacedKeyValueStore
    ): AppAttestationServiceClient {
        // Shadows the parameter with the nested attestation settings; a null value aborts with
        // InvalidConfiguration.
        val config = config.attestationServiceConfiguration ?: throw CommonHealthException.InvalidConfiguration("AttestationConfiguration not defined")
        val appAttestationServiceClientKeyValueStore = ConcreteKeyValueStore(
            attestationKVSNamespace,
            keyValueStore
        )
        val pm = context.packageManager
        val pkg = context.packageName
        val packageInfo = pm.getPackageInfoCompat(pkg, 0)
        val appInfo = AppAttestationServiceClient.AppInfo(
            packageName = packageInfo.packageName,
            appVersion = packageInfo.versionName,
            appVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
                packageInfo.longVersionCode
            } else {
                packageInfo.versionCode.toLong()
            },
            sdkVersion = "1.9.9",
        )

        // Only the exact lowercase scheme "http" selects the insecure specs. "https", or even
        // "HTTP", gets the restricted ones.
        val connectionSpecs = if (config.scheme == "http") OKHTTPConnectionSpecs.insecureConnectionSpecs else OKHTTPConnectionSpecs.restrictedConnectionSpecs

        // Pinning always uses CertificatePinningConfiguration.commonHealthProd, whatever host and
        // port are configured.
        return AppAttestationServiceClient(
            context,
            appInfo,
            config.scheme,
            config.host,
            config.port,
            CertificatePinningConfiguration.commonHealthProd,
            config.playIntegrityCloudProjectNumber,
            appAttestationServiceClientKeyValueStore,
            connectionSpecs,
            emptyList(),
            DefaultTimeProvider()
        )
    }

    /**
     * Only the configured interappBroadcastReceiverClassName is passed on.
     */
    private fun createIdentityTokenServiceClient(
        config: CommonHealthStoreConfiguration,
    ): IdentityTokenServiceClient {
        return IdentityTokenServiceClient(
            identityTokenBroadcastReceiverClassName = config.interappBroadcastReceiverClassName
        )
    }

    /**
     * Each call builds a new DefaultMasterKeyProvider over the master_key namespace. It runs twice
     * during construction: once for the masterKeyProvider field and once for the identity token
     * repository.
     */
    private fun createKeyProvider(
        namespacedKeyValueStore: NamespacedKeyValueStore
    ): MasterKeyProvider {
        val masterKeyProviderKeyValueStore = ConcreteKeyValueStore(
            masterKeyProviderKVSNamespace,
            namespacedKeyValueStore
        )
        val masterKeyProvider = DefaultMasterKeyProvider(
            masterKeyProviderKeyValueStore,
            DefaultCryptoProvider(DefaultAndroidKeystoreClientWrapper())
        )
        // runBlocking lets the suspend key creation run inside a non-suspend constructor path. If
        // called on the main thread, it blocks that thread until the keys exist.
        runBlocking{
            masterKeyProvider.createKeysIfNeeded()
        }
        return masterKeyProvider
    }

    /**
     * Developer mode builds the app's own token source from local package info; otherwise tokens
     * come from an attestation service client.
     */
    private fun createMyIdentityTokenDataSource(
        context: Context,
        config: CommonHealthStoreConfiguration,
        namespacedKeyValueStore: NamespacedKeyValueStore
    ): MyIdentityTokenDataSource {
        return if (config.developerModeEnabled) {
            val pm = context.packageManager
            val pkg = context.packageName
            val packageInfo = pm.getPackageInfoCompat(pkg, 0)
            // A null versionName is passed as an empty string, and the version code is passed as
            // text, so 42 becomes "42".
            DeveloperMyIdentityTokenDataSource(
                packageInfo.packageName,
                packageInfo.versionName.orEmpty(),
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    packageInfo.longVersionCode.toString()
                } else {
                    packageInfo.versionCode.toString()
                }
            )
        } else {
            // Falls back to building a new attestation client whenever the field is null.
            val appAttestationServiceClient = appAttestationServiceClient ?: createAppAttestationServiceClient(context, config, namespacedKeyValueStore)
            DefaultMyIdentityTokenDataSource(appAttestationServiceClient)
        }
    }

    private fun createAppIdentityTokenDataSource(
        context: Context,
        config: CommonHealthStoreConfiguration,
        namespacedKeyValueStore: NamespacedKeyValueStore
    ): AppIdentityTokenDataSource {
        // The verifier follows the same developer-mode switch as the token source, so both sides
        // use developer handling or both use attestation-backed handling.
        val verifier: IdentityTokenVerifier = if (config.developerModeEnabled) {
            DeveloperIdentityTokenVerifier()
        } else {
            DefaultIdentityTokenVerifier(
                appAttestationServiceClient ?: createAppAttestationServiceClient(context, config, namespacedKeyValueStore)
            )
        }
        return DefaultAppIdentityTokenDataSource(
            createIdentityTokenServiceClient(config),
            verifier
        )
    }

    /**
     * Creates the "my" source before the "app" source. Outside developer mode, each step can build
     * its own attestation client, and either can throw InvalidConfiguration.
     */
    private fun createIdentityTokenRepository(
        context: Context,
        config: CommonHealthStoreConfiguration,
        namespacedKeyValueStore: NamespacedKeyValueStore
    ): IdentityTokenRepository {
        val myIdentityTokenDataSource = createMyIdentityTokenDataSource(context, config, namespacedKeyValueStore)
        val appIdentityTokenDataSource = createAppIdentityTokenDataSource(context, config, namespacedKeyValueStore)
        return DefaultIdentityTokenRepository(
            config.appId,
            myIdentityTokenDataSource,
            appIdentityTokenDataSource,
            createKeyProvider(namespacedKeyValueStore)
        )
    }

    /**
     * Maps configuration fields one to one onto InterappServiceClient's named parameters, plus the
     * already-built collaborators.
     */
    private fun createInterappServiceClient(commonHealthStoreConfiguration: CommonHealthStoreConfiguration, identityTokenRepository: IdentityTokenRepository, masterKeyProvider: MasterKeyProvider, interappServiceAuthStateManager: InterappServiceAuthStateManager, executorFactory: DataQueryClientExecutorFactory, loggingEnabled: Boolean): InterappServiceClient {
        return  InterappServiceClient (
            appId = commonHealthStoreConfiguration.appId,
            commonHealthAppId = commonHealthStoreConfiguration.commonHealthAppId,
            commonHealthAuthorizationRedirectUri = commonHealthStoreConfiguration.commonHealthAuthorizationUri,
            interappBroadcastReceiverClassName = commonHealthStoreConfiguration.interappBroadcastReceiverClassName,
            authorizationCallbackUri = commonHealthStoreConfiguration.authorizationCallbackUri,
            masterKeyProvider = masterKeyProvider,
            identityTokenRepository = identityTokenRepository,
            interappServiceAuthStateManager = interappServiceAuthStateManager,
            dataQueryClientExecutorFactory = executorFactory,
            loggingEnabled = loggingEnabled
        )
    }

    /**
     * Reads loggingEnabled from the stored configuration property rather than from a parameter.
     * That works because the primary constructor assigns that property before init runs.
     */
    private fun createNotificationCenter(
        interappServiceAuthStateManager: InterappServiceAuthStateManager,
        subscribedNotificationTypes: Set<CommonHealthNotificationType>,
        coroutineDispatcher: CoroutineDispatcher
    ): NotificationCenter {
        return DefaultNotificationCenter.create(
            interappServiceAuthStateManager = interappServiceAuthStateManager,
            subscribedNotifications = subscribedNotificationTypes,
            loggingEnabled = commonHealthStoreConfiguration.loggingEnabled,
            coroutineDispatcher = coroutineDispatcher
        )
    }

    /**
     * Retrieves the current authorization status for an established connection
     * to the Common Health Data Service.
     */
    suspend fun checkAuthorizationStatus(context: Context, connectionAlias: String, scopeRequest: ScopeRequest): CommonHealthAuthorizationStatus {
        return interappServiceClient.checkAuthorizationStatus(context, connectionAlias, scopeRequest)
    }

    /**
     * Execute a Data Query against a valid connection to Common Health Data Service.
     */
    @Throws(InterappException::class)
    suspend fun readSampleQuery(
        context: Context,
        connectionAlias: String,
        dataTypes: Set<DataType.FHIRResource>,
        beforeAfterDatePair: Pair<Date?, Date?>,
        fetchedAfter: Date? = null
    ): List<SampleDataQueryResult> {
        // Example: beforeAfterDatePair = Pair(null, d) adds only Parameter.After(d). Pair(null,
        // null) with fetchedAfter null builds a query filtered by data types alone.
        val queryBuilder = ReadQueryBuilder(CURRENT_SDK_QUERY_VERSION).withDataTypes(dataTypes)
        val before = beforeAfterDatePair.first
        if(before != null) queryBuilder.withQueryParameter(Parameter.Before(before))
        val after = beforeAfterDatePair.second
        if(after != null) queryBuilder.withQueryParameter(Parameter.After(after))
        fetchedAfter?.let { queryBuilder.withQueryParameter(Parameter.FetchedAfter(fetchedAfter)) }
        val query = queryBuilder.build()
        val result = interappServiceClient.executeDataQuery(context, query, connectionAlias)
        // Each element is cast; a result of any other type would raise ClassCastException.
        return result.map { it as SampleDataQueryResult }
    }

    /**
     * Execute a Data Query against a valid connection to Common Health Data Service.
     */
    @Throws(InterappException::class)
    suspend fun readMHealthSampleQuery(
        context: Context,
        connectionAlias: String,
        dataTypes: Set<DataType.OMHealthResource>,
        beforeAfterDatePair: Pair<Date?, Date?>,
        fetchedAfter: Date? = null
    ): List<SampleDataQueryResult> {
        // Same steps as readSampleQuery, but uses ReadMHealthQueryBuilder with OMHealth data
        // types.
        val queryBuilder = ReadMHealthQueryBuilder(CURRENT_SDK_QUERY_VERSION).withDataTypes(dataTypes)
        val before = beforeAfterDatePair.first
        if(before != null) queryBuilder.withQueryParameter(Parameter.Before(before))
        val after = beforeAfterDatePair.second
        if(after != null) queryBuilder.withQueryParameter(Parameter.After(after))
        fetchedAfter?.let { queryBuilder.withQueryParameter(Parameter.FetchedAfter(fetchedAfter)) }
        val query = queryBuilder.build()
        val result = interappServiceClient.executeDataQuery(context, query, connectionAlias)
        return result.map { it as SampleDataQueryResult }
    }

    /**
     * Return the record updates for the given connection
     */
    @Throws(InterappException::class)
    suspend fun getRecordUpdates(
        context: Context,
        connectionAlias: String,
        after: Date? = null,
        before: Date? = null
    ): List<RecordUpdateQueryResult> {
        // The parameter order differs from the read queries: after comes first here, and each
        // bound is added only when non-null.
        val queryBuilder = RecordUpdatesQueryBuilder(CURRENT_SDK_QUERY_VERSION)
        after?.let { queryBuilder.withAfter(after) }
        before?.let { queryBuilder.withBefore(before) }
        val query = queryBuilder.build()
        val result = interappServiceClient.executeDataQuery(context, query, connectionAlias)
        // Each element is cast to RecordUpdateQueryResult; any other type would raise
        // ClassCastException.
        return result.map { it as RecordUpdateQueryResult }
    }

    /**
     * Retrieves the current availability state of Common Health App to Client Applications
     */
    suspend fun getCommonHealthAvailability(context: Context): CommonHealthAvailability? {
        return interappServiceClient.getCommonHealthAvailability(context)
    }

    /**
     * Request that the specified data source is refreshed in Common Health.
     */
    suspend fun requestDataSourceRefresh(context: Context, alias: String) {
        interappServiceClient.requestDataSourceRefresh(context, alias)
    }

    /**
     * Generated Intent that can be used to navigate the user to Common Health,
     * to be installed on Google Play.
     */
    suspend fun buildCommonHealthInstallIntent(context: Context): Intent? {
        // The availability check and the URL building run on Dispatchers.IO, and the resulting
        // Intent is returned to the caller's context.
        return withContext(Dispatchers.IO){
            val availability = getCommonHealthAvailability(context = context)
            // Returns null only for Available; a null availability or any other state yields the
            // install intent.
            if (availability is CommonHealthAvailability.Available) return@withContext null
            val googlePlayURL = Uri.parse("https://play.google.com/store/apps/details").buildUpon()
            googlePlayURL.appendQueryParameter("id", commonHealthAppId)
            // Example: an appId of com.example.app gives
            // utm_source=com.example.app&utm_medium=ch_sdk&utm_campaign=seamless_onboarding.
            // appendQueryParameter encodes the & and = signs, so the whole string stays one
            // referrer value.
            val referrer = "utm_source=$appId&utm_medium=ch_sdk&utm_campaign=seamless_onboarding"
            googlePlayURL.appendQueryParameter("referrer", referrer)
            Intent(Intent.ACTION_VIEW).apply {
                data = googlePlayURL.build()
                // Setting the package limits resolution to the Play Store app; if that app is
                // absent, starting the intent throws ActivityNotFoundException.
                `package` = "com.android.vending"
            }
        }
    }

    /**
     * Intent that opens the authorization screen for [authorizationRequest]. Its result reaches
     * the subscribers as [CommonHealthNotification.AuthorizationCompleted].
     */
    fun buildAuthorizationIntent(context: Context, authorizationRequest: AuthorizationRequest): Intent {
        return AuthorizationManagementActivity.createStartForResultIntent(context, authorizationRequest)
    }

    /**
     * Close a connection to Common Health.
     */
    suspend fun closeConnection(context: Context, connectionAlias: String) {
        interappServiceClient.closeConnection(context, connectionAlias)
    }

    /**
     * Request that Common Health retrieve Verifiable Credentials (if any are
     * available) for the specified Verifiable Credential card types.
     */
    suspend fun readVerifiableCredentials(
        context: Context,
        credentialTypes: Set<InterappHealthCardType>,
    ): List<VerifiableRecordSampleDataQueryResult> {
        // buildCardTypeQueryIntent yields an Intent paired with a request id, and that id later
        // identifies the reply notification.
        val intentWithRequestId = try {
            interappServiceClient.buildCardTypeQueryIntent(context, credentialTypes)
        } catch (e: Throwable) {
            if(loggingEnabled) Timber.d(e, "Exception retrieving VC results")

            // Only these three failures reach the caller. Any other Throwable is logged when
            // logging is enabled and turned into an empty list.
            if (
                e is InterappException.CommonHealthNotSetup ||
                e is InterappException.CommonHealthNetworkConnectionRequired ||
                e is ClientApplicationValidationFailed
            ) throw e

            return emptyList()
        }
        // The activity is started first. The coroutine then suspends until the notification center
        // delivers a notification whose id equals the request id.
        context.startActivity(intentWithRequestId.first)
        // The resumed value is cast to SingleAuthorizationResult; a different notification type
        // carrying the matching id would throw ClassCastException.
        val responseMessage = suspendCoroutine { continuation ->
            notificationCenter.addCoroutineSubscriber(continuation) { notification ->
                notification.notificationId == intentWithRequestId.second
            }
        } as CommonHealthNotification.SingleAuthorizationResult
        // The payload is parsed into verified records, and their count is logged only when logging
        // is on.
        return DefaultVerifiableCredentialResponseTransformer.parse(responseMessage.payload).apply {
            if (loggingEnabled) Timber.d("Retrieved ${size} Verified Records")
        }
    }

    companion object {
        /**
         * Every query built by this class carries this version.
         */
        val CURRENT_SDK_QUERY_VERSION = DataQuery.Version.v1
        //Unique key used for KeyValueStores
        private const val masterKeyProviderKVSNamespace = "master_key"
        /**
         * Changing any namespace string points its component at a different key range, so values
         * written under the old string would no longer be read through it.
         */
        private const val attestationKVSNamespace = "app_attestation_service"
        private const val privateKeyManagerKVSNamespace = "private_key_manager"
        private const val authStateManagerKVSNamespace = "auth_state_manager"

        /**
         * Indicates if the CommonHealthStore singleton has been initialized.
         */
        val isInitialized
            /**
             * Reads under the same lock as initialize, so it never observes an initialize that is
             * still in progress.
             */
            get () = synchronized(lock){ sharedInstance != null }

        private val lock = Any()
        /**
         * Every read and write of this field goes through lock.
         */
        private var sharedInstance: CommonHealthStore? = null

        /**
         * Store the instance reference for later retrieval.
         *
         * @throws [CommonHealthException.InvalidConfiguration] if there is already a valid instance defined
         */
        @Throws(CommonHealthException::class)
        fun initialize(application: Application, commonHealthStoreConfiguration: CommonHealthStoreConfiguration, namespacedKeyValueStore: NamespacedKeyValueStore) = synchronized(lock){
            // A second initialize throws even with a different configuration, and the existing
            // instance is kept.
            sharedInstance?.let {
                throw CommonHealthException.InvalidConfiguration("CommonHealthStore instance already initialized")
            }
            // The store is constructed while the lock is held, so concurrent initialize calls
            // cannot both build one. Meanwhile, other callers of the lock wait through
            // construction, including the blocking key creation.
            setSharedInstance(CommonHealthStore(application, commonHealthStoreConfiguration, namespacedKeyValueStore))
        }

        @VisibleForTesting
        fun setSharedInstance(commonHealthStore: CommonHealthStore) = synchronized(lock){
            // Unlike initialize, this replaces any existing instance without checking.
            sharedInstance = commonHealthStore
        }

        /**
         * Retrieve the CommonHealth instance for the client application.
         * @throws [CommonHealthException.InvalidConfiguration]
         */
        @Throws(CommonHealthException::class)
        fun getSharedInstance(): CommonHealthStore = synchronized(lock){
            // Throws until initialize or setSharedInstance has stored an instance.
            sharedInstance ?: throw CommonHealthException.InvalidConfiguration(
                "CommonHealthStore instance not initialized. Call CommonHealthStore.initialize" )
        }
    }
}
