package org.bralaren.android.commonhealthclient

import org.bralaren.android.common.interapp.InterappException

/**
 * Outcome of the authorization flow run by [AuthorizationManagementActivity], delivered to
 * subscribers in a [org.bralaren.android.commonhealthclient.notification.CommonHealthNotification.AuthorizationCompleted].
 */
sealed class CommonHealthAuthorizationActivityResponse {
    class Success : CommonHealthAuthorizationActivityResponse()
    class UserCanceled : CommonHealthAuthorizationActivityResponse()
    class Failure(val exception: InterappException, val error: String?) : CommonHealthAuthorizationActivityResponse()
}
