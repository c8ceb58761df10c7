package org.bralaren.android.commonhealthclient.state

import org.bralaren.android.common.keyvaluestore.KeyValueStore

/**
 * The default implementation of InterappServiceAuthStateManager.
 *
 * This class is responsible for managing both sensitive and non-sensitive authorization data for
 * the Interapp Service.
 *
 * @param keyValueStore Used to store non-sensitive authorization data.
 * @param interappServicePrivateKeyManager Used to store sensitive authorization data.
 */
class DefaultInterappServiceAuthStateManager(
    private val keyValueStore: KeyValueStore,
    private val interappServicePrivateKeyManager: InterappServicePrivateKeyManager
) : InterappServiceAuthStateManager {

    /**
     * Keyed by connection alias. Setting an alias again replaces its entry. Held in memory only,
     * so entries are lost with the process.
     */
    private val temporaryAuthStates = HashMap<String, InterappServiceTemporaryAuthState>()

    /**
     * Keyed by each state's uniqueIdentifier. Held in memory only.
     */
    private val temporarySingleAuthorizationAuthStates =
        HashMap<String, InterappServiceSingleAuthorizationRequestState>()

    /**
     * For the specified connection alias, returns the auth state if it exists.
     * If the non-secret auth state or any of the secret keyset handles is missing, the stored
     * auth state is cleared and null is returned.
     */
    override suspend fun getAuthState(connectionAlias: String): InterappServiceAuthState? {
        val nonSecret = getNonSecret(connectionAlias)
        val connectionPrivateSigningKeysetHandle =
            interappServicePrivateKeyManager.getConnectionPrivateSigningKeysetHandle(
                connectionAlias = connectionAlias
            )
        val connectionPrivateEncryptionKeysetHandle =
            interappServicePrivateKeyManager.getConnectionPrivateEncryptionKeysetHandle(
                connectionAlias = connectionAlias
            )
        val readDataGroupPrivateKeysetHandle =
            interappServicePrivateKeyManager.getReadDataGroupPrivateKeysetHandle(
                connectionAlias = connectionAlias
            )

        // A partial state is never returned. If any one of the four parts is missing, every part
        // is removed, so later calls also return null until setAuthState runs again.
        return if (nonSecret == null || connectionPrivateSigningKeysetHandle == null
            || connectionPrivateEncryptionKeysetHandle == null
            || readDataGroupPrivateKeysetHandle == null) {
            clearAuthState(connectionAlias)
            null
        } else {
            InterappServiceAuthState.from(
                nonSecret = nonSecret,
                secret = InterappServiceAuthState.Secret(
                    connectionPrivateSigningKeysetHandle = connectionPrivateSigningKeysetHandle,
                    connectionPrivateEncryptionKeysetHandle = connectionPrivateEncryptionKeysetHandle,
                    readDataGroupPrivateKeysetHandle = readDataGroupPrivateKeysetHandle
                )
            )
        }
    }

    /**
     * Sets the auth state for the specified connection alias.
     * If the non-secret auth state already exists, it is overwritten.
     */
    override suspend fun setAuthState(connectionAlias: String, authState: InterappServiceAuthState) {
        // The non-secret entry is written before the keysets. If a later write does not complete,
        // getAuthState finds a missing handle and clears the whole alias.
        keyValueStore.set(keyForAlias(connectionAlias), authState.nonSecret.toJson())
        interappServicePrivateKeyManager.setConnectionPrivateSigningKeysetHandle(
            connectionAlias = connectionAlias,
            connectionPrivateSigningKeysetHandle = authState.secret.connectionPrivateSigningKeysetHandle
        )
        interappServicePrivateKeyManager.setConnectionPrivateEncryptionKeysetHandle(
            connectionAlias = connectionAlias,
            connectionPrivateEncryptionKeysetHandle = authState.secret.connectionPrivateEncryptionKeysetHandle
        )
        interappServicePrivateKeyManager.setReadDataGroupPrivateKeysetHandle(
            connectionAlias = connectionAlias,
            readDataGroupPrivateKeysetHandle = authState.secret.readDataGroupPrivateKeysetHandle
        )
    }

    /**
     * Clears the auth state and all data associated with the specified connection alias.
     * WARNING: call this method only if you know what you're doing. This method will delete all
     * authorization data associated with the specified connection alias.
     */
    override suspend fun clearAuthState(connectionAlias: String) {
        keyValueStore.remove(keyForAlias(connectionAlias))
        interappServicePrivateKeyManager.clearPrivateKeysetHandles(
            keyBaseName = keyForAlias(connectionAlias)
        )
    }

    /**
     * Returns the CHIdentifier attached to the specified connection alias, if it exists.
     */
    override suspend fun getCHId(connectionAlias: String): String? {
        // Only the non-secret entry is read here, so a CHIdentifier can be returned even when
        // getAuthState would find keysets missing and return null.
        return getNonSecret(connectionAlias)?.connectionCHIdentifier
    }

    /**
     * Returns the connection alias attached to the specified CHIdentifier, if it exists.
     */
    override suspend fun getConnectionAlias(chId: String): String? {
        return getCHIdAliasMap()?.chIdsToConnectionAlias?.get(chId)
    }

    /**
     * Configures the mapping between the specified CHIdentifier and the specified connection alias.
     */
    override suspend fun setCHIdConnectionAliasMapping(chId: String, connectionAlias: String) {
        // Adding a pair to a map replaces any alias already stored for the same chId. Several
        // chIds may still map to one alias.
        val map = CHIDConnectionAliasMapping(
            chIdsToConnectionAlias = (getCHIdAliasMap()?.chIdsToConnectionAlias ?: mapOf()) + Pair(
                chId,
                connectionAlias
            )
        )

        keyValueStore.set(KEY_CH_ID_ALIAS_MAPPING, map.toJson())
    }

    override fun setTemporarySingleAuthorizationState(
        state: InterappServiceSingleAuthorizationRequestState
    ) {
        temporarySingleAuthorizationAuthStates[state.uniqueIdentifier] = state
    }

    override fun getTemporarySingleAuthorizationStates(): List<InterappServiceSingleAuthorizationRequestState> {
        // Returns a copy of the values, so later changes to the map do not alter the returned
        // list.
        return temporarySingleAuthorizationAuthStates.values.toList()
    }

    override fun clearTemporarySingleAuthorizationStates(identifier: String) {
        // Removing an identifier that is not present leaves the map unchanged.
        temporarySingleAuthorizationAuthStates.remove(identifier)
    }

    /**
     * Indefinitely stores the provided temporary auth state for use when creating an auth state.
     * This data is kept in memory only and is not persisted to disk.
     */
    override fun setTemporaryAuthState(
        connectionAlias: String,
        temporaryAuthState: InterappServiceTemporaryAuthState
    ) {
        temporaryAuthStates[connectionAlias] = temporaryAuthState
    }

    override fun getAllTemporaryAuthStates(): List<InterappServiceTemporaryAuthState> {
        return temporaryAuthStates.values.toList()
    }

    override fun clearTemporaryAuthState(connectionAlias: String) {
        temporaryAuthStates.remove(connectionAlias)
    }

    private suspend fun getNonSecret(connectionAlias: String): InterappServiceAuthState.NonSecret? {
        // A missing entry gives null and is never parsed.
        return keyValueStore.get(keyForAlias(connectionAlias))?.let {
            InterappServiceAuthState.NonSecret.fromJson(it)
        }
    }
    private suspend fun getCHIdAliasMap(): CHIDConnectionAliasMapping? {
        return keyValueStore.get(KEY_CH_ID_ALIAS_MAPPING)?.let {
            CHIDConnectionAliasMapping.fromJson(it)
        }
    }

    companion object {
        private const val KEY_CH_ID_ALIAS_MAPPING = "KEY_CH_ID_ALIAS_MAPPING"
        private const val KEY_ALIAS_BASE = "KEY_ALIAS_BASE"

        /**
         * Returns the key base name associated with the specified connection alias.
         */
        private fun keyForAlias(alias: String): String {
            // The " + " is part of the string literal, so alias "abc" gives the key
            // "KEY_ALIAS_BASE + abc". This key is used both for the non-secret entry and as the
            // keyset base name when clearing.
            return "$KEY_ALIAS_BASE + $alias"
        }
    }
}
