/*
 * CommonHealth's answer to an authorization status check: whether the client should request
 * authorization for a scope, or why it needs not or cannot.
 */
package org.bralaren.android.common.interapp

enum class CommonHealthAuthorizationStatus {
    shouldRequest,
    connectionExpired,
    unnecessary,
    cannotAuthorize,
    inactive,
    exceedsMaximumAllowedScope
}
