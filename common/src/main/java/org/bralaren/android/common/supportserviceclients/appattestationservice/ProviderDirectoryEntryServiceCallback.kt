/*
 * Gives the ServiceCallback base a decoding step that turns a response body into one
 * ProviderDirectoryEntry, plus the message it reports when that fails.
 */
package org.bralaren.android.common.supportserviceclients.appattestationservice

import kotlin.coroutines.Continuation
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import okhttp3.Response
import okhttp3.ResponseBody
import org.bralaren.android.common.http.ServiceCallback

internal class ProviderDirectoryEntryServiceCallback(
  private val continuation: Continuation<*>,
  serviceContinuation: Continuation<ProviderDirectoryEntry>,
): ServiceCallback<ProviderDirectoryEntry>(serviceContinuation) {
  override fun responseObject(body: ResponseBody): ProviderDirectoryEntry? {
    // A new Json instance is built on every call. It skips unknown keys and parses leniently, and
    // a literal null body decodes to null through the nullable target type.
    return Json {
      ignoreUnknownKeys = true
      isLenient = true
    }.decodeFromString<ProviderDirectoryEntry?>(body.string())
  }

  /**
   * The message ignores response, so the same text is returned for every failure.
   */
  override fun serializationErrorMessage(response: Response) =
    "Could not serialize ProviderPaginatedResponseBundle"
}
