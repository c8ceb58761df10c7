/*
 * Plugs response decoding into BaseResponseReceiver, which takes the continuation and handler. A
 * null bundle, or one without the types array, yields null here instead of a response.
 */
package org.bralaren.android.common.interapp.notification

import android.os.Bundle
import android.os.Handler
import kotlin.coroutines.Continuation
import org.bralaren.android.common.interapp.BaseResponseReceiver

class ChangeNotificationSubscriptionResponseReceiver(
    continuation: Continuation<ChangeNotificationSubscriptionResponse>,
    handler: Handler,
) : BaseResponseReceiver<ChangeNotificationSubscriptionResponse>(continuation, handler) {
    override fun responseFromBundle(bundle: Bundle?): ChangeNotificationSubscriptionResponse? {
        return bundle?.let { ChangeNotificationSubscriptionResponse.fromBundle(bundle) }
    }
}
