package org.bralaren.android.commonhealthclient

/**
 * Errors raised while configuring and initializing [CommonHealthStore].
 */
sealed class CommonHealthException(message: String) : Exception(message) {
    class InvalidConfiguration(message: String) : CommonHealthException(message)
    class InsecureStorage(message: String) : CommonHealthException(message)
}
