/*
 * Tells the ServiceCallback base, which holds serviceContinuation, how to turn a response body
 * into an AppInfoEntry and what message to report when decoding fails.
 */
package org.bralaren.android.common.supportserviceclients.appattestationservice

import kotlin.coroutines.Continuation
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import okhttp3.Response
import okhttp3.ResponseBody
import org.bralaren.android.common.http.ServiceCallback

internal class AppInfoEntryServiceCallback (
  private val continuation: Continuation<*>,
  serviceContinuation: Continuation<AppInfoEntry>,
): ServiceCallback<AppInfoEntry>(serviceContinuation) {
  override fun responseObject(body: ResponseBody): AppInfoEntry? {
    // Unknown keys are skipped and lenient parsing is on, so extra or loosely formatted fields
    // still decode, and a literal null body yields null.
    return Json {
      ignoreUnknownKeys = true
      isLenient = true
    }.decodeFromString<AppInfoEntry?>(body.string())
  }

  override fun serializationErrorMessage(response: Response) =
    "Could not serialize AppInfoEntry"
}
