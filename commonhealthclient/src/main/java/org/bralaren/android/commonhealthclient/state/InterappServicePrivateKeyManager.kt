package org.bralaren.android.commonhealthclient.state

import com.google.crypto.tink.KeysetHandle

/**
 * Stores the three private keysets of each connection alias.
 */
interface InterappServicePrivateKeyManager {
    suspend fun getConnectionPrivateSigningKeysetHandle(connectionAlias: String): KeysetHandle?
    suspend fun setConnectionPrivateSigningKeysetHandle(connectionAlias: String, connectionPrivateSigningKeysetHandle: KeysetHandle)
    suspend fun getConnectionPrivateEncryptionKeysetHandle(connectionAlias: String): KeysetHandle?
    suspend fun setConnectionPrivateEncryptionKeysetHandle(connectionAlias: String, connectionPrivateEncryptionKeysetHandle: KeysetHandle)
    suspend fun getReadDataGroupPrivateKeysetHandle(connectionAlias: String): KeysetHandle?
    suspend fun setReadDataGroupPrivateKeysetHandle(connectionAlias: String, readDataGroupPrivateKeysetHandle: KeysetHandle)

    /**
     * Removes the three keysets stored under [keyBaseName], the base name of a connection alias.
     */
    suspend fun clearPrivateKeysetHandles(keyBaseName: String)
}
