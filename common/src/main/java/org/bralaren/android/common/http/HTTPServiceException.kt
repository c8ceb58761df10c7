/*
 * Sealed hierarchy of HTTPService failures, so callers can handle every case with an exhaustive
 * when.
 */
package org.bralaren.android.common.http

sealed class HTTPServiceException(message: String, cause: Throwable) : Exception(message, cause) {
    class ConnectionError(message: String, cause: Throwable): HTTPServiceException(message, cause)
    class UnknownHostError(message: String, cause: Throwable): HTTPServiceException(message, cause)
    class SerializationError(message: String, cause: Throwable): HTTPServiceException(message, cause)
    /**
     * Adds the HTTP status code and the response body, which may be null, to the usual message and
     * cause.
     */
    class UnsuccessfulRequest(val statusCode: Int, val responseBody: String?, message: String, cause: Throwable): HTTPServiceException(message, cause)
    class EmptyResponse(message: String, cause: Throwable): HTTPServiceException(message, cause)
    class OtherError(message: String, cause: Throwable): HTTPServiceException(message, cause)
    class TimeoutException(message: String, cause: Throwable): HTTPServiceException(message, cause)
}
