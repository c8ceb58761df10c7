/*
 * Plugs the status check answer into BaseResponseReceiver: a result bundle becomes the
 * CommonHealthAuthorizationStatus.
 */
package org.bralaren.android.common.interapp.checkauthorization

import android.os.Bundle
import android.os.Handler
import kotlin.coroutines.Continuation
import org.bralaren.android.common.interapp.BaseResponseReceiver
import org.bralaren.android.common.interapp.CommonHealthAuthorizationStatus

/**
 * The continuation and handler go unchanged to BaseResponseReceiver; this class adds only the
 * bundle decoding.
 */
class CheckAuthorizationStatusResponseReceiver(
    continuation: Continuation<CommonHealthAuthorizationStatus>,
    handler: Handler
) : BaseResponseReceiver<CommonHealthAuthorizationStatus>(continuation, handler) {

    /**
     * A null bundle or one without the status key gives null, while a status name matching no enum
     * constant throws BadRequest out of fromBundle.
     */
    override fun responseFromBundle(bundle: Bundle?): CommonHealthAuthorizationStatus? =
        bundle?.let { CheckAuthorizationStatusResponse.fromBundle(it)?.authorizationStatus }
}
