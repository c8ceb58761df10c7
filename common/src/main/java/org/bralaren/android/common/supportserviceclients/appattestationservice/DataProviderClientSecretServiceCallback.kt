/*
 * Supplies the ServiceCallback base with the decoding step and failure message for a
 * DataProviderClientSecret response body.
 */
package org.bralaren.android.common.supportserviceclients.appattestationservice

import kotlin.coroutines.Continuation
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import okhttp3.Response
import okhttp3.ResponseBody
import org.bralaren.android.common.http.ServiceCallback

internal class DataProviderClientSecretServiceCallback(
  private val continuation: Continuation<*>,
  serviceContinuation: Continuation<DataProviderClientSecret>
): ServiceCallback<DataProviderClientSecret>(serviceContinuation) {
  override fun responseObject(body: ResponseBody): DataProviderClientSecret? {
    // Unknown keys are ignored but isLenient stays off, so loosely formatted JSON throws instead
    // of decoding. A literal null body yields null because the target type is nullable.
    return Json { ignoreUnknownKeys = true }.decodeFromString<DataProviderClientSecret?>(
      body.string()
    )
  }

  /**
   * The response argument is not read, so the message is the same for every failure.
   */
  override fun serializationErrorMessage(response: Response) =
    "Could not serialize ProviderClientSecret"
}
