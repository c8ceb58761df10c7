/*
 * Checks CommonHealthStore's shared-instance lifecycle and the configuration and storage checks
 * that initialize and the configuration enforce. setUp installs the keystore replacement and
 * forgets any shared store, so each test starts uninitialized.
 */
package org.bralaren.android.commonhealthclient

import org.bralaren.android.stubs.keystore.AndroidKeyStoreStandIn
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Setting up the store, and its refusals.
 */
@RunWith(RobolectricTestRunner::class)
class CommonHealthStoreTest {

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        clearSharedInstance()
    }

    @Test
    fun initializeInDeveloperModeSharesOneStoreAndRefusesASecondInitialize() {
        assertFalse(CommonHealthStore.isInitialized)
        // Asking for the shared store before initialize is a configuration error.
        assertThrows(CommonHealthException.InvalidConfiguration::class.java) { CommonHealthStore.getSharedInstance() }

        CommonHealthStore.initialize(application, developerConfiguration(), InMemoryKeyValueStore(secure = false))
        val store = CommonHealthStore.getSharedInstance()
        assertTrue(CommonHealthStore.isInitialized)

        assertThrows(CommonHealthException.InvalidConfiguration::class.java) {
            // A second initialize is refused, even with a secure store, and the first store stays
            // shared.
            CommonHealthStore.initialize(application, developerConfiguration(), InMemoryKeyValueStore(secure = true))
        }
        assertSame(store, CommonHealthStore.getSharedInstance())
    }

    @Test
    fun outsideDeveloperModeAnInsecureStoreAndAMissingAttestationConfigurationAreRefused() {
        // An attestation configuration is supplied so that only the insecure store can cause the
        // refusal.
        val production = developerConfiguration().copy(
            developerModeEnabled = false,
            attestationServiceConfiguration = CommonHealthStoreConfiguration.AttestationServiceConfiguration(1L, "https", "localhost", null)
        )
        assertThrows(CommonHealthException.InsecureStorage::class.java) {
            CommonHealthStore.initialize(application, production, InMemoryKeyValueStore(secure = false))
        }
        // A refused initialize leaves no shared store behind.
        assertFalse(CommonHealthStore.isInitialized)

        assertThrows(CommonHealthException.InvalidConfiguration::class.java) {
            // The copy itself throws, so the configuration is checked as it is constructed rather
            // than at initialize.
            production.copy(attestationServiceConfiguration = null)
        }
    }
}
