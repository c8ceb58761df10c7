/*
 * Carries CommonHealth's answer to a status check through a Bundle, as the status's enum name.
 */
package org.bralaren.android.common.interapp.checkauthorization

import android.os.Bundle
import org.bralaren.android.common.interapp.CommonHealthAuthorizationStatus
import org.bralaren.android.common.interapp.InterappException

data class CheckAuthorizationStatusResponse(val authorizationStatus: CommonHealthAuthorizationStatus) {

    fun toBundle(): Bundle = Bundle().apply { putString(EXTRA_AUTHORIZATION_STATUS, authorizationStatus.name) }

    companion object {
        private const val EXTRA_AUTHORIZATION_STATUS = "AUTHORIZATION_STATUS"

        /** Returns null when the bundle holds no status, and throws BadRequest for an unknown one. */
        fun fromBundle(bundle: Bundle): CheckAuthorizationStatusResponse? =
            bundle.getString(EXTRA_AUTHORIZATION_STATUS)?.let {
                try {
                    CheckAuthorizationStatusResponse(CommonHealthAuthorizationStatus.valueOf(it))
                } catch (e: IllegalArgumentException) {
                    throw InterappException.BadRequest("Bad EXTRA_AUTHORIZATION_STATUS")
                }
            }
    }
}
