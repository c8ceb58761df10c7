/*
 * Drives IdentityTokenResponseReceiver, whose continuation only stores its result in a field, with
 * the result codes and bundles an answering app sends. Each send parcels the bundle, hands it to
 * the receiver, then runs the main looper so the delivery posted to the Handler has happened
 * before the result is read. The tests check that OK with an IdentityTokenResponse bundle resumes
 * with its token and OK without a bundle with MalformedResponse. An InterappErrorResponse bundle
 * comes back as the same exception type with its fields, and an error code without a bundle as
 * OtherError.
 */
package org.bralaren.android.common.interapp

import android.os.Handler
import android.os.Looper
import android.os.Parcel
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import org.bralaren.android.common.interapp.identitytoken.service.IdentityTokenResponse
import org.bralaren.android.common.interapp.identitytoken.service.IdentityTokenResponseReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BaseResponseReceiverTest {
    private var result: Result<String?>? = null
    private val receiver = IdentityTokenResponseReceiver(
        Continuation(EmptyCoroutineContext) { result = it },
        Handler(Looper.getMainLooper())
    )

    /** Sends as the answering app does, with the bundle parcelled as it is between apps. */
    private fun send(resultCode: InterappResultCode, bundle: android.os.Bundle?): Result<String?> {
        // Writing and reading back through a Parcel gives the receiver an unmarshalled bundle, as
        // it would get from another app, rather than the object the test built.
        val parcelled = bundle?.let {
            val parcel = Parcel.obtain()
            parcel.writeBundle(it)
            parcel.setDataPosition(0)
            parcel.readBundle(javaClass.classLoader).also { parcel.recycle() }
        }
        receiver.send(resultCode.resultCode, parcelled)
        // Without idling the looper the posted delivery would not have run and result would still
        // be null.
        shadowOf(Looper.getMainLooper()).idle()
        return result!!
    }

    private fun exceptionFor(exception: InterappException) =
        send(InterappResultCode.RESULT_CODE_ERROR, InterappErrorResponse(exception).toBundle()).exceptionOrNull()

    @Test
    fun okResumesWithTheResponse() {
        val bundle = IdentityTokenResponse("token").toBundle()
        assertEquals("token", send(InterappResultCode.RESULT_CODE_OK, bundle).getOrNull())
    }

    @Test
    fun okWithoutResponseIsMalformed() {
        val exception = send(InterappResultCode.RESULT_CODE_OK, null).exceptionOrNull()
        assertTrue(exception is InterappException.MalformedResponse)
    }

    @Test
    fun errorResponseResumesWithTheSentException() {
        val badRequest = exceptionFor(InterappException.BadRequest("No nonce"))
        assertTrue(badRequest is InterappException.BadRequest)
        assertEquals("No nonce", badRequest!!.message)

        assertTrue(exceptionFor(InterappException.CommonHealthNotSetup) is InterappException.CommonHealthNotSetup)

        val unknownDataType = exceptionFor(InterappException.UnknownDataType("OMHealthResource", "Steps"))
            as InterappException.UnknownDataType
        assertEquals("OMHealthResource" to "Steps", unknownDataType.namespace to unknownDataType.name)

        // Any AuthorizationError value serves; the first one is used.
        val authError = AuthorizationError.values().first()
        assertEquals(authError, (exceptionFor(InterappException.AuthError(authError)) as InterappException.AuthError).error)
    }

    @Test
    fun errorCodeWithoutErrorResponseIsOtherError() {
        val exception = send(InterappResultCode.RESULT_CODE_BAD_REQUEST, null).exceptionOrNull()
        assertTrue(exception is InterappException.OtherError)
    }
}
