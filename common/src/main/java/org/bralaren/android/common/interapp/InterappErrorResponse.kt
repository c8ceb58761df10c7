/*
 * Moves an InterappException into and out of the Bundle sent with an error result code. The bundle
 * holds the exception's class name and its constructor arguments as strings, and fromBundle builds
 * the same exception again; a name it doesn't know becomes OtherError.
 */
package org.bralaren.android.common.interapp

import android.os.Bundle

/**
 * One instance serves both ends of a failed request: the answering app wraps the exception it
 * caught and calls toBundle for the error result, and BaseResponseReceiver calls fromBundle and
 * resumes its caller with the rebuilt exception.
 */
class InterappErrorResponse(val exception: InterappException) {

    fun toBundle(): Bundle {
        // The array holds the constructor's string arguments in order. UnknownDataType("ns", "hr")
        // gives ["ns", "hr"], and every other type gives its message. For types without a message
        // parameter, such as BadState, that is the fixed text, which fromBundle ignores.
        val arguments = when (exception) {
            is InterappException.UnknownDataType -> arrayOf(exception.namespace, exception.name)
            else -> arrayOf(exception.message)
        }
        return Bundle().apply {
            // The simple class name is the key that fromBundle's when matches. Renaming a subtype
            // on one side only turns it into OtherError on the other.
            putString(EXTRA_ERROR_TYPE, exception::class.java.simpleName)
            putStringArray(EXTRA_ERROR_ARGUMENTS, arguments)
        }
    }

    companion object {
        /**
         * Both apps read and write these keys, so they must stay identical on each side.
         */
        private const val EXTRA_ERROR_TYPE = "INTERAPP_ERROR_TYPE"
        private const val EXTRA_ERROR_ARGUMENTS = "INTERAPP_ERROR_ARGUMENTS"

        /**
         * Returns null when the bundle holds no error.
         */
        fun fromBundle(bundle: Bundle): InterappErrorResponse? {
            // Without a type, BaseResponseReceiver falls back to OtherError naming the result
            // code.
            val type = bundle.getString(EXTRA_ERROR_TYPE) ?: return null
            // A missing array reads as empty. The message is then null, and UnknownDataType gets
            // "" for both parts.
            val arguments = bundle.getStringArray(EXTRA_ERROR_ARGUMENTS) ?: arrayOf()
            val message = arguments.firstOrNull()
            // Object subtypes come back as the same singleton, so equality checks against them
            // still hold. For AuthError the message is the enum name: "serverError" gives
            // AuthError(serverError), and an unknown name gives OtherError carrying that text.
            val exception = when (type) {
                "BadRequest" -> InterappException.BadRequest(message)
                "InvalidJWTSignature" -> InterappException.InvalidJWTSignature()
                "InvalidJWTClaim" -> InterappException.InvalidJWTClaim(message)
                "BadState" -> InterappException.BadState()
                "UnknownDataType" ->
                    InterappException.UnknownDataType(message ?: "", arguments.getOrNull(1) ?: "")
                "UnknownAction" -> InterappException.UnknownAction()
                "MalformedMasterKey" -> InterappException.MalformedMasterKey(message)
                "IdentityTokenError" -> InterappException.IdentityTokenError(message)
                "CommonHealthNotSetup" -> InterappException.CommonHealthNotSetup
                "DataSharingDisabled" -> InterappException.DataSharingDisabled
                "CommonHealthNetworkConnectionRequired" ->
                    InterappException.CommonHealthNetworkConnectionRequired
                "ClientApplicationValidationFailed" ->
                    InterappException.ClientApplicationValidationFailed
                "MalformedResponse" -> InterappException.MalformedResponse(message)
                "AuthError" -> AuthorizationError.values().firstOrNull { it.name == message }
                    ?.let { InterappException.AuthError(it) }
                    ?: InterappException.OtherError(message)
                else -> InterappException.OtherError(message)
            }
            return InterappErrorResponse(exception)
        }
    }
}
