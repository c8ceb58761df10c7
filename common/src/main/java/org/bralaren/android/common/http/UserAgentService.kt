/*
 * Declares one method that returns a user agent string.
 */
package org.bralaren.android.common.http

interface UserAgentService {
    fun getUserAgent(): String
}
