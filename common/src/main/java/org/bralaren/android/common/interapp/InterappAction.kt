/*
 * The actions of the interapp protocol. Each request and broadcast between the client library and
 * CommonHealth carries one of these as its Intent action, in the form
 * "org.bralaren.android.interapp." followed by the enum name, the form the manifest declares.
 */
package org.bralaren.android.common.interapp

enum class InterappAction {
    DATA_QUERY,
    CLOSE_CONNECTION_REQUEST,
    COMPLETE_AUTHORIZATION_REQUEST,
    CHANGE_NOTIFICATION_SUBSCRIPTIONS,
    REFRESH_DATASOURCES_REQUEST,
    SINGLE_AUTHORIZATION_REQUEST,
    SINGLE_AUTHORIZATION_RESPONSE,
    CONNECTED_INTERAPP_NOTIFICATION,
    SEAMLESS_ONBOARDING_REQUEST,
    IDENTITY_TOKEN_REQUEST,
    NONCE_JWT_REQUEST,
    CHECK_AUTHORIZATION_STATUS_REQUEST,
    BEGIN_AUTHORIZATION_REQUEST;

    val actionString: String
        get() = ACTION_PREFIX + name

    companion object {
        private const val ACTION_PREFIX = "org.bralaren.android.interapp."

        /**
         * Returns the action whose actionString equals [actionString], or null for any other
         * string.
         */
        fun fromActionString(actionString: String): InterappAction? =
            values().firstOrNull { it.actionString == actionString }
    }
}
