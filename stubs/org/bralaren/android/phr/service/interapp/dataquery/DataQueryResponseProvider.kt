/*
 * STAND-IN for the CommonHealth app (see README): the content provider behind the response uris
 * that DataQueryHandler hands out. Querying a uri (once) checks that the client signed it with its
 * connection signing key (the "signature" query parameter, a compact JWS of the uri) and that the
 * connection is still open, then serves the records the query and the granted scope select, one
 * row each: the record's JSON encrypted for the connection's read data group key. The host of a
 * run registers it with Robolectric.setupContentProvider under DataQueryHandler.AUTHORITY.
 */
package org.bralaren.android.phr.service.interapp.dataquery

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import com.google.crypto.tink.HybridEncrypt
import com.nimbusds.jose.JWSObject
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.bralaren.android.common.interapp.dataquery.request.DataQuery
import org.bralaren.android.common.interapp.dataquery.response.RecordUpdateQueryResult
import org.bralaren.android.common.interapp.scope.DataType
import org.bralaren.android.common.jwt.nimbus.TinkECDSAP256JWTVerifier

class DataQueryResponseProvider : ContentProvider() {

    override fun onCreate(): Boolean = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val pending = DataQueryHandler.pendingResponses.remove(uri.lastPathSegment)
            ?: throw SecurityException("No data query response at $uri")
        val signature = JWSObject.parse(uri.getQueryParameter("signature") ?: throw SecurityException("Unsigned uri"))
        if (!signature.verify(TinkECDSAP256JWTVerifier(pending.connection.clientSigningPublicKeysetHandle)) ||
            signature.payload.toString() != pending.responseUri.toString()
        ) {
            throw SecurityException("Bad signature")
        }
        if (!pending.connection.open) throw SecurityException("Connection closed")

        val granted = pending.connection.scopeRequest.scopes.map { it.dataType }.toSet()
        val encrypt = pending.connection.readDataGroupPublicKeysetHandle.getPrimitive(HybridEncrypt::class.java)
        return MatrixCursor(arrayOf("result")).apply {
            records(pending.dataQuery, granted).forEach {
                val json = toJson(it, pending.dataQuery.type).toString()
                addRow(arrayOf<Any>(encrypt.encrypt(json.toByteArray(Charsets.UTF_8), null)))
            }
        }
    }

    /**
     * Records of the granted types that the query selects: for sample reads those of the asked
     * types dated within Before/After and fetched after FetchedAfter, deletions left out; for
     * record updates every change within Before/After.
     */
    private fun records(query: DataQuery, granted: Set<DataType>): List<CommonHealthRecord> =
        CommonHealthRecords.records.toList().filter { record ->
            val date = if (query.type == DataQuery.Type.RecordUpdates) record.fetched else record.date
            record.dataType in granted &&
                (query.type == DataQuery.Type.RecordUpdates || (record.dataType in query.dataTypes && !record.deleted)) &&
                query.parameters.all {
                    when (it) {
                        is DataQuery.Parameter.Before -> date.before(it.date)
                        is DataQuery.Parameter.After -> date.after(it.date)
                        is DataQuery.Parameter.FetchedAfter -> record.fetched.after(it.date)
                    }
                }
        }

    private fun toJson(record: CommonHealthRecord, type: DataQuery.Type): JsonObject = buildJsonObject {
        val resourceType = Json.encodeToJsonElement(DataType.serializer(), record.dataType)
        when (type) {
            DataQuery.Type.Read -> {
                put("resourceType", resourceType)
                put("json", record.json)
                put("displayText", record.displayText)
                put("secondaryDisplayText", record.secondaryDisplayText)
                put("chId", record.chId.toString())
                put("fhirVersion", record.fhirVersion)
            }
            DataQuery.Type.ReadMHealth -> {
                put("resourceType", resourceType)
                put("json", record.json)
                put("chId", record.chId.toString())
                put("convertedOpenMHealthJson", record.json)
                put("createDateRaw", record.date.time)
            }
            DataQuery.Type.RecordUpdates -> {
                put("CHRecordId", record.chId.toString())
                val updateType = if (record.deleted) RecordUpdateQueryResult.UpdateType.DELETION
                else RecordUpdateQueryResult.UpdateType.UPDATE_OR_INSERT
                put("updateType", updateType.name)
                put("date", record.fetched.time)
            }
        }
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0
}
