/*
 * Data class pairing a continuation with a notification filter; equality compares both by their
 * own equals.
 */
package org.bralaren.android.commonhealthclient.notification

import kotlin.coroutines.Continuation

data class CoroutineSubscriber(
    val messageFilter: ((CommonHealthNotification) -> Boolean),
    val continuation: Continuation<CommonHealthNotification>
)
