/*
 * STAND-IN for Play Integrity's client (it needs the Play Store, which no machine here has); see
 * org.bralaren.android.stubs.playintegrity.PlayIntegrityStandIn.
 */
package com.google.android.play.core.integrity

class IntegrityTokenRequest private constructor(
    internal val nonce: String?,
    internal val cloudProjectNumber: Long?,
) {
    class Builder internal constructor() {
        private var nonce: String? = null
        private var cloudProjectNumber: Long? = null

        fun setNonce(nonce: String) = apply { this.nonce = nonce }
        fun setCloudProjectNumber(cloudProjectNumber: Long) = apply { this.cloudProjectNumber = cloudProjectNumber }
        fun build() = IntegrityTokenRequest(nonce, cloudProjectNumber)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
