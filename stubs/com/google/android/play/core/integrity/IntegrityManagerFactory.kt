/*
 * STAND-IN for Play Integrity's client (it needs the Play Store, which no machine here has); see
 * org.bralaren.android.stubs.playintegrity.PlayIntegrityStandIn. Only the members that
 * AppAttestationServiceClient calls.
 */
package com.google.android.play.core.integrity

import android.content.Context

object IntegrityManagerFactory {
    @JvmStatic
    fun create(context: Context): IntegrityManager = IntegrityManager(context)
}
