/*
 * Version 1 of the last step of a data query. CommonHealth answers the query broadcast with a
 * response uri; signResponseUri signs that uri with the connection's private signing key and
 * appends the compact JWS to it, so CommonHealth can tell that the connection it issued the uri to
 * is the one reading it. execute queries the signed uri through the ContentResolver, decrypts each
 * row with the read data group private key (whose public half went out with the authorization
 * request) and maps the JSON inside to the result type of the query.
 */
package org.bralaren.android.commonhealthclient.dataquery.v1

import android.content.Context
import android.net.Uri
import com.google.crypto.tink.HybridDecrypt
import com.nimbusds.jose.JOSEException
import com.nimbusds.jose.JWSHeader
import com.nimbusds.jose.JWSObject
import com.nimbusds.jose.Payload
import java.util.Date
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.bralaren.android.common.interapp.InterappException
import org.bralaren.android.common.interapp.dataquery.request.DataQuery
import org.bralaren.android.common.interapp.dataquery.response.DataQueryResult
import org.bralaren.android.common.interapp.dataquery.response.FHIRSampleDataQueryResult
import org.bralaren.android.common.interapp.dataquery.response.MHealthSampleDataQueryResult
import org.bralaren.android.common.interapp.dataquery.response.RecordUpdateQueryResult
import org.bralaren.android.common.interapp.scope.DataType
import org.bralaren.android.common.jwt.nimbus.TinkECDSAP256JWTSigner
import org.bralaren.android.common.jwt.nimbus.tinkECDSAP256JWTAlgorithm
import org.bralaren.android.commonhealthclient.dataquery.DataQueryClientExecutor
import org.bralaren.android.commonhealthclient.state.InterappServiceAuthState
import timber.log.Timber

class DefaultDataQueryClientExecutorV1(
    private val dataQuery: DataQuery,
    private val authState: InterappServiceAuthState,
    private val loggingEnabled: Boolean
) : DataQueryClientExecutor {

    /**
     * Returns [uri] with the compact JWS of its own string appended as the [SIGNATURE_PARAMETER]
     * query parameter, or null when signing fails.
     */
    override suspend fun signResponseUri(uri: Uri): Uri? {
        return try {
            val jws = JWSObject(JWSHeader(tinkECDSAP256JWTAlgorithm), Payload(uri.toString()))
            jws.sign(TinkECDSAP256JWTSigner(authState.connectionPrivateSigningKeysetHandle))
            uri.buildUpon().appendQueryParameter(SIGNATURE_PARAMETER, jws.serialize()).build()
        } catch (e: JOSEException) {
            if (loggingEnabled) {
                Timber.e(e, "Exception signing data query response uri")
            }
            null
        }
    }

    /**
     * Reads the rows CommonHealth serves at [queryResponseUri], one encrypted JSON result each,
     * decrypts them and maps them to the query's result type. Nothing served, a row that does not
     * decrypt under the read data group key, or JSON of the wrong shape throws
     * [InterappException.MalformedResponse].
     */
    override suspend fun execute(queryResponseUri: Uri, context: Context): List<DataQueryResult> {
        val cursor = context.contentResolver.query(queryResponseUri, null, null, null, null)
            ?: throw InterappException.MalformedResponse("Nothing served at the data query response uri")
        val decrypt = authState.readDataGroupPrivateKeysetHandle.getPrimitive(HybridDecrypt::class.java)
        val results = try {
            cursor.use {
                generateSequence { if (it.moveToNext()) it.getBlob(0) else null }.map { row ->
                    val item = Json.parseToJsonElement(String(decrypt.decrypt(row, null), Charsets.UTF_8)).jsonObject
                    // The query, not the content, decides the result type: an item of another
                    // type fails the whole response.
                    when (dataQuery.type) {
                        DataQuery.Type.Read -> fhirSample(item)
                        DataQuery.Type.ReadMHealth -> mHealthSample(item)
                        DataQuery.Type.RecordUpdates -> recordUpdate(item)
                    }
                }.toList()
            }
        } catch (e: Exception) {
            // GeneralSecurityException from decryption; IllegalArgumentException,
            // NoSuchElementException or ClassCastException from JSON of the wrong shape.
            throw InterappException.MalformedResponse(e.message)
        }
        if (loggingEnabled) {
            Timber.d("Data query returned ${results.size} results")
        }
        return results
    }

    private fun JsonObject.string(name: String): String = getValue(name).jsonPrimitive.content

    private fun JsonObject.dataType(): DataType =
        Json.decodeFromJsonElement(DataType.serializer(), getValue("resourceType"))

    private fun fhirSample(item: JsonObject) = FHIRSampleDataQueryResult(
        item.dataType() as DataType.FHIRResource,
        item.string("json"),
        item.string("displayText"),
        item.string("secondaryDisplayText"),
        UUID.fromString(item.string("chId")),
        item.string("fhirVersion")
    )

    private fun mHealthSample(item: JsonObject) = MHealthSampleDataQueryResult(
        item.dataType() as DataType.OMHealthResource,
        item.string("json"),
        UUID.fromString(item.string("chId")),
        item.string("convertedOpenMHealthJson"),
        item.getValue("createDateRaw").jsonPrimitive.long
    )

    private fun recordUpdate(item: JsonObject) = RecordUpdateQueryResult(
        UUID.fromString(item.string("CHRecordId")),
        RecordUpdateQueryResult.UpdateType.valueOf(item.string("updateType")),
        Date(item.getValue("date").jsonPrimitive.long)
    )

    private companion object {
        /**
         * Name of the query parameter carrying the compact JWS; CommonHealth reads it from the
         * signed uri.
         */
        const val SIGNATURE_PARAMETER = "signature"
    }
}
