package org.bralaren.android.commonhealthclient.state

/**
 * Stores the auth state of each connection by alias, the mapping from CommonHealth connection
 * identifiers to aliases, and, in memory, the temporary states of authorizations in progress.
 */
interface InterappServiceAuthStateManager {
    suspend fun getAuthState(connectionAlias: String): InterappServiceAuthState?
    suspend fun setAuthState(connectionAlias: String, authState: InterappServiceAuthState)
    suspend fun clearAuthState(connectionAlias: String)
    suspend fun getCHId(connectionAlias: String): String?
    suspend fun getConnectionAlias(chId: String): String?
    suspend fun setCHIdConnectionAliasMapping(chId: String, connectionAlias: String)
    fun setTemporarySingleAuthorizationState(state: InterappServiceSingleAuthorizationRequestState)
    fun getTemporarySingleAuthorizationStates(): List<InterappServiceSingleAuthorizationRequestState>
    fun clearTemporarySingleAuthorizationStates(identifier: String)
    fun setTemporaryAuthState(connectionAlias: String, temporaryAuthState: InterappServiceTemporaryAuthState)
    fun getAllTemporaryAuthStates(): List<InterappServiceTemporaryAuthState>
    fun clearTemporaryAuthState(connectionAlias: String)
}
