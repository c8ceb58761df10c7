/*
 * Carries encrypted consent content through an Android Bundle under a single key: toBundle writes
 * it and fromBundle reads it back.
 */
package org.bralaren.android.common.interapp.singleauthorization

import android.os.Bundle

data class SingleAuthorizationConsentResponse(
    val encryptedContent: ByteArray
) {

    fun toBundle(): Bundle  {

        val bundle = Bundle()
        bundle.putByteArray("ENCRYPTED_CONTENT", encryptedContent)

        return bundle
    }

    companion object {

        /**
         * Returns null instead of throwing when the bundle has no ENCRYPTED_CONTENT byte array.
         */
        fun fromBundle(bundle: Bundle): SingleAuthorizationConsentResponse? {

            return SingleAuthorizationConsentResponse(
                encryptedContent = bundle.getByteArray("ENCRYPTED_CONTENT") ?: return null
            )
        }
    }


}
