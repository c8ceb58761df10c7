package org.bralaren.android.commonhealthclient

import org.bralaren.android.common.interapp.scope.ScopeRequest

/**
 * What a client app asks CommonHealth to authorize for the connection named [connectionAlias]. The
 * START intent of [AuthorizationManagementActivity] carries it as a Serializable extra.
 *
 * @property useClientRegistryListing see [InterappServiceClient.createAuthRequestJWT]
 * @property authorizationUsageDescription see [InterappServiceClient.createAuthRequestJWT]
 */
data class AuthorizationRequest(
    val connectionAlias: String,
    val scopeRequest: ScopeRequest,
    val useClientRegistryListing: Boolean,
    val authorizationUsageDescription: String
) : java.io.Serializable
