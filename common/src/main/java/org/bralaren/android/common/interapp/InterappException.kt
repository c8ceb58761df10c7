/*
 * The exceptions of the interapp protocol, thrown on both sides of a request. A receiving app sends
 * one back to the requesting app through InterappErrorResponse, and the requester's response
 * receiver resumes its caller with the same exception.
 */
package org.bralaren.android.common.interapp

sealed class InterappException(message: String? = null) : Exception(message) {
    class BadRequest(message: String?) : InterappException(message)
    class InvalidJWTSignature : InterappException("Invalid JWT signature")
    class InvalidJWTClaim(message: String?) : InterappException(message)
    class BadState : InterappException("Bad state")

    /**
     * Keeps both parts so that the exception can be rebuilt from an error response.
     */
    class UnknownDataType(val namespace: String, val name: String) :
        InterappException("Unknown data type: $namespace $name")
    class OtherError(message: String?) : InterappException(message)
    class UnknownAction : InterappException("Unknown action")
    class MalformedMasterKey(message: String?) : InterappException(message)
    class IdentityTokenError(message: String?) : InterappException(message)
    object CommonHealthNotSetup : InterappException("CommonHealth is not set up")
    object DataSharingDisabled : InterappException("Data sharing is disabled in CommonHealth")
    object CommonHealthNetworkConnectionRequired :
        InterappException("CommonHealth needs a network connection")
    object ClientApplicationValidationFailed :
        InterappException("CommonHealth could not validate this application")
    class MalformedResponse(message: String?) : InterappException(message)

    /**
     * The redirect's error value is the message, so the exception can be rebuilt from it.
     */
    class AuthError(val error: AuthorizationError) : InterappException(error.name)
}
