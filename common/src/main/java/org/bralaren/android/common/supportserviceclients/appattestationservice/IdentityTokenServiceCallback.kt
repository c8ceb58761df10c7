/*
 * Decodes a response body as an IdentityTokenResponse wrapper and hands the ServiceCallback base
 * only the wrapper's identityToken string.
 */
package org.bralaren.android.common.supportserviceclients.appattestationservice

import kotlin.coroutines.Continuation
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import okhttp3.Response
import okhttp3.ResponseBody
import org.bralaren.android.common.http.ServiceCallback

internal class IdentityTokenServiceCallback (
  private val continuation: Continuation<*>,
  serviceContinuation: Continuation<String>
): ServiceCallback<String>(serviceContinuation) {

  /**
   * The wrapper type is not nullable, so a literal null body throws instead of returning null.
   * Unknown keys around the token are ignored, and body.string() reads the body once.
   */
  override fun responseObject(body: ResponseBody): String?
    = Json { ignoreUnknownKeys = true }.let { format ->
      format.decodeFromString<AppAttestationServiceClient.IdentityTokenResponse>(
        body.string()
      ).identityToken
  }

  override fun serializationErrorMessage(response: Response)
    = "Could not serialize ContinueServiceAuthResponse"
}
