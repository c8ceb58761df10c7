/*
 * STAND-IN for Play Integrity's client (it needs the Play Store, which no machine here has); see
 * org.bralaren.android.stubs.playintegrity.PlayIntegrityStandIn.
 */
package com.google.android.play.core.integrity

class IntegrityTokenResponse internal constructor(private val token: String) {
    fun token(): String = token
}
