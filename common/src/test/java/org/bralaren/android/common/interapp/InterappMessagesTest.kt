/*
 * Round-trips interapp messages under Robolectric: each of the three DataQuery kinds through its
 * uri and back, a DataQuery through a signed and encrypted JWT, and a BeginAuthorizationRequest
 * through an Intent. The main check is that the decoded value equals the original. The refusals
 * are checked too: a uri of the wrong form or with an unreadable date decodes to null, and an
 * intent missing a required extra, or with another action, throws BadRequest.
 */
package org.bralaren.android.common.interapp

import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import com.google.crypto.tink.config.TinkConfig
import java.util.Date
import org.bralaren.android.common.interapp.beginauthorization.BeginAuthorizationRequest
import org.bralaren.android.common.interapp.dataquery.request.DataQuery
import org.bralaren.android.common.interapp.dataquery.request.DataQueryJWT
import org.bralaren.android.common.interapp.scope.DataType
import org.bralaren.android.common.util.CryptoHelpers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Intents, actions and data query uris of the interapp protocol. */
@RunWith(RobolectricTestRunner::class)
class InterappMessagesTest {

    // Whole minutes: the query's date format keeps no seconds.
    private val before = Date(1_700_000_040_000)
    private val after = Date(1_600_000_020_000)

    @Test
    fun dataQueryGoesToUriAndBack() {
        val read = DataQuery.ReadQueryBuilder(DataQuery.Version.v1)
            .withDataTypes(setOf(DataType.ClinicalResource.ImmunizationsResource, DataType.PayerResource.CoverageResource))
            .withQueryParameter(DataQuery.Parameter.Before(before))
            .withQueryParameter(DataQuery.Parameter.FetchedAfter(after))
            .build()
        val mHealth = DataQuery.ReadMHealthQueryBuilder(DataQuery.Version.v1)
            .withDataTypes(setOf(DataType.OMHealthResource.HeartRate))
            .build()
        val updates = DataQuery.RecordUpdatesQueryBuilder(DataQuery.Version.v1).withAfter(after).withBefore(before).build()

        // Equality after fromUri shows that the uri keeps the version, the data types and every
        // parameter of each query kind.
        for (query in listOf(read, mHealth, updates)) {
            assertEquals(query, DataQuery.fromUri(query.uri))
        }
        // withAfter and withBefore store their dates as After and Before parameters in a set, so
        // the order they were added in does not matter.
        assertEquals(setOf(DataQuery.Parameter.After(after), DataQuery.Parameter.Before(before)), updates.parameters)
        // The uri's dates are UTC and to the minute.
        assertEquals("2023-11-14T22:14Z", read.uri.getQueryParameter("before"))
        // A uri that does not have the query's form gives null rather than an exception.
        assertNull(DataQuery.fromUri(Uri.parse("https://example.org/v1/Read")))
        // One date that cannot be parsed is enough for fromUri to give null for the whole query.
        assertNull(DataQuery.fromUri(read.uri.buildUpon().appendQueryParameter("after", "yesterday").build()))
    }

    @Test
    fun dataQueryJWTCarriesTheQuery() {
        TinkConfig.register()
        val signing = CryptoHelpers.createSigningPrivateKeysetHandle()
        val encryption = CryptoHelpers.createHybridEncryptionPrivateKeysetHandle()
        val query = DataQuery.ReadMHealthQueryBuilder(DataQuery.Version.v1)
            .withDataTypes(setOf(DataType.OMHealthResource.BloodPressure))
            .withQueryParameter(DataQuery.Parameter.After(after))
            .build()
        // Encoding takes the encryption public keyset before the signing keyset; decoding takes
        // the signer's public keyset before the encryption private keyset.
        val jwt = DataQueryJWT(query).encodeJWT("app", "ch", encryption.publicKeysetHandle, signing)
        assertEquals(query, DataQueryJWT.decodeJWT(jwt, "app", "ch", signing.publicKeysetHandle, encryption))
    }

    @Test
    fun beginAuthorizationRequestCrossesAsIntent() {
        val context = RuntimeEnvironment.getApplication()
        // Only the creator package of this PendingIntent is checked below, so any broadcast intent
        // serves.
        val pendingIntent = PendingIntent.getBroadcast(context, 0, Intent("x"), PendingIntent.FLAG_IMMUTABLE)
        val request = BeginAuthorizationRequest(
            "connection-jwt", null, "nonce-jwt", "auth-request-jwt", pendingIntent,
            ResultReceiver(Handler(Looper.getMainLooper())), "App", Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)
        )
        val intent = request.toIntent("org.example.ch", "org.example.ch.Receiver")
        assertEquals("org.example.ch", intent.component?.packageName)

        val received = BeginAuthorizationRequest.fromIntent(intent)
        // The result receiver and the icon come back as different objects, so the expected value
        // takes them from received and the rest of the fields must match.
        assertEquals(request.copy(resultReceiver = received.resultReceiver, appIcon = received.appIcon), received)
        // creatorPackage is the package that made the PendingIntent, here the test app's own.
        assertEquals(context.packageName, received.creatorPackage.creatorPackage)
        // connectionToken is null in request, so a second round trip checks that a set token
        // arrives too.
        assertEquals("conn-token", BeginAuthorizationRequest.fromIntent(
            request.copy(connectionToken = "conn-token").toIntent("org.example.ch", "org.example.ch.Receiver")
        ).connectionToken)

        // Removing one required extra makes fromIntent refuse the whole intent.
        intent.removeExtra("NONCE_JWT")
        assertThrows(InterappException.BadRequest::class.java) { BeginAuthorizationRequest.fromIntent(intent) }
        // An intent with the data query action and no extras is refused as well.
        assertThrows(InterappException.BadRequest::class.java) {
            BeginAuthorizationRequest.fromIntent(Intent(InterappAction.DATA_QUERY.actionString))
        }
    }
}
