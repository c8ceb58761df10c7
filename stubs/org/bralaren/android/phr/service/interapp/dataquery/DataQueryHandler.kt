/*
 * STAND-IN for the CommonHealth app (see README): its answer to a DATA_QUERY broadcast. It checks
 * the connection and the query's signature, keeps the query under a fresh response uri and sends
 * that uri back, signed with the connection's CommonHealth key and encrypted for the client. The
 * records themselves are served at the uri by DataQueryResponseProvider.
 */
package org.bralaren.android.phr.service.interapp.dataquery

import android.net.Uri
import android.os.Bundle
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.bralaren.android.common.interapp.dataquery.request.DataQuery
import org.bralaren.android.common.interapp.dataquery.request.DataQueryJWT
import org.bralaren.android.common.interapp.dataquery.request.DataQueryRequest
import org.bralaren.android.common.interapp.dataquery.response.DataQueryResponse
import org.bralaren.android.common.interapp.dataquery.response.DataQueryResponseUriJWT
import org.bralaren.android.phr.service.interapp.CommonHealthApp
import org.bralaren.android.phr.service.interapp.CommonHealthConnection

object DataQueryHandler {
    const val AUTHORITY = "org.bralaren.android.phr.dataquery"

    class PendingResponse(val responseUri: Uri, val connection: CommonHealthConnection, val dataQuery: DataQuery)

    /** Queries answered with a response uri that has not been read yet, by the uri's last segment. */
    val pendingResponses = ConcurrentHashMap<String, PendingResponse>()

    fun handle(request: DataQueryRequest, app: CommonHealthApp): Bundle {
        val connection = app.connection(request.connectionJWT, app.senderOf(request.creatorPackage))
        val dataQuery = DataQueryJWT.decodeJWT(
            request.dataQueryJWT,
            connection.clientAppId,
            app.appId,
            connection.clientSigningPublicKeysetHandle,
            connection.encryptionPrivateKeysetHandle
        )
        val responseUri = Uri.Builder().scheme("content").authority(AUTHORITY)
            .appendPath(UUID.randomUUID().toString()).build()
        pendingResponses[responseUri.lastPathSegment!!] = PendingResponse(responseUri, connection, dataQuery)
        val responseUriJWT = DataQueryResponseUriJWT(responseUri).encodeJWT(
            app.appId,
            connection.clientAppId,
            connection.clientEncryptionPublicKeysetHandle,
            connection.signingPrivateKeysetHandle
        )
        return DataQueryResponse(responseUriJWT).toBundle()
    }
}
