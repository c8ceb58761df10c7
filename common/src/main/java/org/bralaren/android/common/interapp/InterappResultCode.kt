/*
 * The result codes sent to a request's ResultReceiver: OK carries the response's bundle, the others
 * an InterappErrorResponse's bundle.
 */
package org.bralaren.android.common.interapp

enum class InterappResultCode(val resultCode: Int) {
    RESULT_CODE_OK(0),
    RESULT_CODE_ERROR(1),
    RESULT_CODE_BAD_REQUEST(2),
}
