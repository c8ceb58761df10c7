/*
 * Declares one call that returns a Tink Aead for the key named by the given string.
 */
package org.bralaren.android.common.util

import com.google.crypto.tink.Aead

interface AndroidKeystoreClientWrapper {
    fun getOrCreateKey(kmsKey: String): Aead
}
