/*
 * Tests KeyValueLocalDataStore over an in-memory Room database, then SecureNamespacedKeyValueStore
 * and a child store layered on top of it. Entries are keyed by name and namespace. A child store
 * prefixes its parent namespace and a dot. The secure layer encrypts values with a keystore key
 * before they reach Room.
 */
package org.bralaren.android.common.keyvaluestore.room

import androidx.room.Room
import kotlinx.coroutines.runBlocking
import org.bralaren.android.common.keyvaluestore.NamespacedKeyValueStoreFactory
import org.bralaren.android.common.keyvaluestore.SecureNamespacedKeyValueStore
import org.bralaren.android.common.util.DefaultAndroidKeystoreClientWrapper
import org.bralaren.android.common.util.DefaultCryptoProvider
import org.bralaren.android.stubs.keystore.AndroidKeyStoreStandIn
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.security.GeneralSecurityException

@RunWith(RobolectricTestRunner::class)
class KeyValueLocalDataStoreTest {
    private lateinit var database: KeyValueDatabase
    private lateinit var store: KeyValueLocalDataStore

    @Before
    fun setUp() {
        // The keystore must be installed before DefaultCryptoProvider creates or loads its key in
        // the second test.
        AndroidKeyStoreStandIn.install()
        // Each test gets a new, empty in-memory database, and tearDown closes it.
        database = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), KeyValueDatabase::class.java).build()
        store = KeyValueLocalDataStore(database.keyValueEntryDao())
    }

    @After
    fun tearDown() = database.close()

    private fun bytes(s: String) = s.toByteArray()

    @Test
    fun storeOverwritesAndRemovesByNameAndByNamespace() = runBlocking {
        store.set("a", "app", bytes("1"))
        // Setting the same name and namespace again replaces the value, so "a" reads back as "2".
        store.set("a", "app", bytes("2"))
        store.set("b", "app", bytes("3"))
        store.set("c", "app2", bytes("4"))
        assertArrayEquals(bytes("2"), store.get("a", "app"))

        // remove with a name returns the number of rows deleted, which is 0 when nothing matches.
        // remove with a namespace alone deletes every entry in it, here "a" and "b".
        assertEquals(0, store.remove("missing", "app"))
        assertEquals(2, store.remove("app"))
        assertNull(store.get("b", "app"))
        // A namespace that only begins with the same text keeps its entries.
        assertArrayEquals(bytes("4"), store.get("c", "app2"))
    }

    @Test
    fun secureStoreEncryptsValuesAndChildStoreNestsItsNamespaces() = runBlocking {
        val secure = SecureNamespacedKeyValueStore(store, "key_value_store", DefaultCryptoProvider(DefaultAndroidKeystoreClientWrapper()))
        // The child's namespace "child" is joined to the caller's "auth", so the raw store holds
        // the entry under "child.auth".
        val child = NamespacedKeyValueStoreFactory.create("child", secure)
        child.set("token", "auth", bytes("secret"))

        val stored = store.get("token", "child.auth")!!
        // The raw bytes under the combined namespace differ from the plaintext.
        assertFalse(stored.contentEquals(bytes("secret")))
        assertArrayEquals(bytes("secret"), child.get("token", "auth"))

        // The ciphertext is bound to its entry: moved under another name it no longer decrypts.
        store.set("moved", "child.auth", stored)
        // assertThrows takes a non-suspending lambda, so the suspending get runs inside its own
        // runBlocking.
        assertThrows(GeneralSecurityException::class.java) { runBlocking { child.get("moved", "auth") } }

        // Both "token" and "moved" sit under "child.auth", so removing the namespace through the
        // child deletes 2 entries.
        assertEquals(2, child.remove("auth"))
        assertNull(store.get("token", "child.auth"))
    }
}
