/*
 * The values of the redirect uri's error parameter, written and read by their enum name.
 */
package org.bralaren.android.common.interapp

enum class AuthorizationError {
    invalidRequest,
    unauthorizedClient,
    serverError
}
