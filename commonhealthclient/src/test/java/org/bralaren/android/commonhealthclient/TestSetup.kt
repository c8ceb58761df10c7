package org.bralaren.android.commonhealthclient

import android.app.Application
import java.util.concurrent.ConcurrentHashMap
import org.bralaren.android.common.keyvaluestore.NamespacedKeyValueStore
import org.robolectric.RuntimeEnvironment

/*
 * Test helpers: the key-value store and configuration a client app hands to CommonHealthStore.
 */

const val CH_APP_ID = "org.bralaren.android.phr"
const val CALLBACK_URI = "org.bralaren.android.commonhealthclient://authorization"

val application: Application get() = RuntimeEnvironment.getApplication()

fun developerConfiguration() = CommonHealthStoreConfiguration(
    appId = application.packageName,
    commonHealthAppId = CH_APP_ID,
    developerModeEnabled = true,
    attestationServiceConfiguration = null,
    commonHealthAuthorizationUri = "https://commonhealth.invalid/authorize",
    authorizationCallbackUri = CALLBACK_URI,
    notificationPreferences = NotificationPreferences()
)

/** Forgets the shared store, which outlives a test inside Robolectric's sandbox. */
fun clearSharedInstance() {
    CommonHealthStore::class.java.getDeclaredField("sharedInstance")
        .apply { isAccessible = true }.set(null, null)
}

/** Kept in memory, as copies (the library zero-fills arrays); secure or not as the test asks. */
class InMemoryKeyValueStore(private val secure: Boolean) : NamespacedKeyValueStore {
    private val values = ConcurrentHashMap<Pair<String, String>, ByteArray>()
    override suspend fun get(name: String, namespace: String) = values[namespace to name]?.copyOf()
    override suspend fun set(name: String, namespace: String, value: ByteArray) {
        values[namespace to name] = value.copyOf()
    }
    override suspend fun remove(name: String, namespace: String) = if (values.remove(namespace to name) != null) 1 else 0
    override suspend fun remove(namespace: String) = values.keys.filter { it.first == namespace }.count { values.remove(it) != null }
    override fun isSecure() = secure
}
