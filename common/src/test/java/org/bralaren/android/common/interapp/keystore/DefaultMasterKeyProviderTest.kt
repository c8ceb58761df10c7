/*
 * Checks that DefaultMasterKeyProvider keeps its master keyset in the KeyValueStore it is given. A
 * JWT signed by one provider verifies with the public keyset of a second provider over the same
 * store, and after reset the new public keyset no longer verifies it, the refusal coming as
 * BadRequest.
 */
package org.bralaren.android.common.interapp.keystore

import com.google.crypto.tink.config.TinkConfig
import kotlinx.coroutines.runBlocking
import org.bralaren.android.common.interapp.InterappException
import org.bralaren.android.common.interapp.connection.ConnectionJWT
import org.bralaren.android.common.keyvaluestore.KeyValueStore
import org.bralaren.android.common.util.DefaultAndroidKeystoreClientWrapper
import org.bralaren.android.common.util.DefaultCryptoProvider
import org.bralaren.android.stubs.keystore.AndroidKeyStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DefaultMasterKeyProviderTest {
    /**
     * An in-memory store that copies arrays on the way in and out, so holding a reference cannot
     * change a stored value; remove returns how many entries it removed.
     */
    private class MapStore : KeyValueStore {
        val values = mutableMapOf<String, ByteArray>()
        override suspend fun get(name: String) = values[name]?.copyOf()
        override suspend fun set(name: String, value: ByteArray) { values[name] = value.copyOf() }
        override suspend fun remove(name: String) = if (values.remove(name) != null) 1 else 0
    }

    @Before
    fun setUp() {
        // Runs before each test, ahead of any keystore or keyset use.
        AndroidKeyStoreStandIn.install()
        TinkConfig.register()
    }

    @Test
    fun keysAreCreatedOnceKeptAndReplacedOnReset(): Unit = runBlocking {
        val store = MapStore()
        val provider = DefaultMasterKeyProvider(store, DefaultCryptoProvider(DefaultAndroidKeystoreClientWrapper()))
        provider.createKeysIfNeeded()
        val jwt = ConnectionJWT("id").encodeJWT("app", "ch", provider.getMasterPrivateKeysetHandle())

        // A second provider over the same store finds both keys and creates none.
        val again = DefaultMasterKeyProvider(store, DefaultCryptoProvider(DefaultAndroidKeystoreClientWrapper()))
        again.createKeysIfNeeded()
        assertEquals("id", ConnectionJWT.decodeJWT(jwt, "app", "ch", again.getMasterPublicKeysetHandle()).connectionIdentifier)

        // reset replaces the keys, so the public keyset handle has to be fetched again after it.
        again.reset()
        val newPublicKeyset = again.getMasterPublicKeysetHandle()
        assertThrows(InterappException.BadRequest::class.java) {
            ConnectionJWT.decodeJWT(jwt, "app", "ch", newPublicKeyset)
        }
    }
}
