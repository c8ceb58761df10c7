/*
 * Holds this app's master signing key pair: the private keyset signs the connection and
 * authorization JWTs, and its public keyset goes into the app's identity token.
 */
package org.bralaren.android.common.interapp.keystore

import com.google.crypto.tink.KeysetHandle

interface MasterKeyProvider {
    /**
     * Creates and stores the key pair unless both keysets are already stored.
     */
    suspend fun createKeysIfNeeded()

    suspend fun getMasterPublicKeysetHandle(): KeysetHandle

    suspend fun getMasterPrivateKeysetHandle(): KeysetHandle

    /**
     * Replaces the stored key pair with a new one.
     */
    suspend fun reset()
}
