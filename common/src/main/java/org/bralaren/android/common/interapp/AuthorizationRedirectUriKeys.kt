/*
 * The query parameters of the uri that CommonHealth redirects to at the end of an authorization.
 */
package org.bralaren.android.common.interapp

enum class AuthorizationRedirectUriKeys(val paramKey: String) {
    STATUS("status"),
    ERROR("error"),
    TOKEN("token"),
    CODE_CHALLENGE("code_challenge")
}
