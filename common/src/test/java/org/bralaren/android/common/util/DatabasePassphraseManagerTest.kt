/*
 * Tests DatabasePassphraseManager, which creates a passphrase of the given length on first use.
 * The passphrase is stored encrypted at a file path under a named keystore key. Later managers
 * with the same path and key read the same bytes back. A manager using another key cannot decrypt
 * it.
 */
package org.bralaren.android.common.util

import org.bralaren.android.stubs.keystore.AndroidKeyStoreStandIn
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DatabasePassphraseManagerTest {
    @Test
    fun firstCallCreatesAndStoresThePassphraseLaterCallsReadItBack() {
        AndroidKeyStoreStandIn.install()
        val crypto = DefaultCryptoProvider(DefaultAndroidKeystoreClientWrapper())
        val path = File(RuntimeEnvironment.getApplication().filesDir, "database/passphrase").path
        // Managers built here share the file path and length and differ only in the keystore key
        // name.
        fun manager(keyPath: String) = DatabasePassphraseManager(path, 32, keyPath, crypto)

        val passphrase = manager("database_passphrase").getPassphrase()
        assertEquals(32, passphrase.size)
        // The file holds an encrypted form, not the raw passphrase.
        assertFalse(File(path).readBytes().contentEquals(passphrase))
        // A second manager finds the file and returns the stored passphrase instead of creating a
        // new one.
        assertArrayEquals(passphrase, manager("database_passphrase").getPassphrase())

        // Another keystore key can't decrypt the stored passphrase.
        assertThrows(DatabasePassphraseManager.PassphraseStorageDecryptionError::class.java) {
            manager("other_key").getPassphrase()
        }
    }
}
