/*
 * Supplies an Aead for a keystore key URI through Tink's Android keystore client, generating the
 * key when absent; calls on one instance run one at a time.
 */
package org.bralaren.android.common.util

import com.google.crypto.tink.Aead
import com.google.crypto.tink.integration.android.AndroidKeystoreKmsClient

class DefaultAndroidKeystoreClientWrapper: AndroidKeystoreClientWrapper {
    @Synchronized
    override fun getOrCreateKey(kmsKey: String): Aead =
        AndroidKeystoreKmsClient.getOrGenerateNewAeadKey(kmsKey)
}
