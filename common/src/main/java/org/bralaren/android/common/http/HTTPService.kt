/*
 * Declares the contract callers depend on: each suspend method sends one request and hands the
 * response body to a caller-supplied transformation, returning whatever that transformation
 * produces. The body arrives as a String for get, delete and postJSON, and as a ByteArray for
 * getRawData. Failures are reported as HTTPServiceException, which the @Throws annotations expose
 * to Java callers.
 */
package org.bralaren.android.common.http

/**
 * Headers default to null everywhere except postJSON, which requires a map; pass an empty one for
 * no extra headers. The transformation's return value, of the caller's chosen type T, becomes the
 * method's result unchanged.
 */
interface HTTPService {
    /**
     * Performs a GET request
     * @param url absolute URL String
     * @param headers headers to be added to the request
     * @param responseTransformation a closure to transform the response
     * @return the result of the transformation
     */
    @Throws(HTTPServiceException::class)
    suspend fun <T> get(
        url: String,
        headers: Map<String, String>? = null,
        responseTransformation: (response: String) -> T
    ): T

    /**
     * Performs a DELETE request
     * @param url absolute URL String
     * @param json a string with a valid json body to send to the server
     * @param headers headers to be added to the request
     * @param responseTransformation a closure to transform the response
     * @return the result of the transformation
     */
    @Throws(HTTPServiceException::class)
    suspend fun <T> delete(
        url: String,
        json: String,
        headers: Map<String, String>? = null,
        responseTransformation: (response: String) -> T
    ): T

    /**
     * Performs a GET request expecting a byte array with raw data in result
     * @param url absolute URL String
     * @param headers headers to be added to the request
     * @param responseTransformation a closure to transform the response
     * @return the result of the transformation
     */
    @Throws(HTTPServiceException::class)
    suspend fun <T> getRawData(
        url: String,
        headers: Map<String, String>? = null,
        responseTransformation: (response: ByteArray) -> T
    ): T

    /**
     * Performs a POST request using a JSON as the body
     * @param requestUrl absolute URL String
     * @param json a string with a valid json body to send to the server
     * @param headers headers to be added to the request
     * @param responseTransformation a closure to transform the response
     * @return the result of the transformation
     */
    @Throws(HTTPServiceException::class)
    suspend fun <T> postJSON(
        requestUrl: String,
        json: String,
        headers: Map<String, String>,
        responseTransformation: (response: String) -> T
    ): T
}
