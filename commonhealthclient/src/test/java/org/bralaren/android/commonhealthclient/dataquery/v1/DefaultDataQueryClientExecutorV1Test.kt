/*
 * Checks the store's three reads against a fixed set of records, after each test connects the
 * client under ALIAS through the consent flow. connect builds the host first, then the client's
 * store, drives the authorization screens and waits for the completion notification before adding
 * six records of two data types. The tests call the store off the main thread through host.await
 * and compare the returned ids. The records differ in record date, fetch date and deletion flag,
 * so each date bound, the fetch cutoff and the deletion case each decide whether some record is
 * included.
 */
package org.bralaren.android.commonhealthclient.dataquery.v1

import java.util.Collections
import java.util.Date
import java.util.UUID
import org.bralaren.android.common.interapp.dataquery.response.FHIRSampleDataQueryResult
import org.bralaren.android.common.interapp.dataquery.response.MHealthSampleDataQueryResult
import org.bralaren.android.common.interapp.dataquery.response.RecordUpdateQueryResult.UpdateType
import org.bralaren.android.common.interapp.scope.DataType
import org.bralaren.android.commonhealthclient.CommonHealthStore
import org.bralaren.android.commonhealthclient.notification.CommonHealthNotification
import org.bralaren.android.example.CommonHealthHost
import org.bralaren.android.example.ExampleClientApp
import org.bralaren.android.example.ExampleClientApp.Companion.ALIAS
import org.bralaren.android.example.ExampleClientApp.Companion.immunizationsRequest
import org.bralaren.android.example.JobSchedulerRecorder
import org.bralaren.android.phr.service.interapp.ConsentActivity
import org.bralaren.android.phr.service.interapp.dataquery.CommonHealthRecord
import org.bralaren.android.phr.service.interapp.dataquery.CommonHealthRecords
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * The store's reads, through CommonHealth's stand-in, for a connection granted
 * immunizations and heart rate.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [JobSchedulerRecorder::class])
class DefaultDataQueryClientExecutorV1Test {

    private val application = RuntimeEnvironment.getApplication()
    /**
     * One day in milliseconds, 86,400,000; as a Long it keeps 5000 * day (432,000,000,000) from
     * overflowing Int.
     */
    private val day = 24 * 3600_000L
    private val now = Date().time
    private lateinit var host: CommonHealthHost
    private lateinit var store: CommonHealthStore

    /**
     * The record date is daysAgo days back and the fetch date defaults to the same day; the JSON
     * body only echoes daysAgo, so a returned body can be matched to its record.
     */
    private fun record(type: DataType, daysAgo: Int, fetchedDaysAgo: Int = daysAgo, deleted: Boolean = false) =
        CommonHealthRecord(UUID.randomUUID(), type, """{"daysAgo":$daysAgo}""", Date(now - daysAgo * day), Date(now - fetchedDaysAgo * day), deleted)

    private val recentFlu = record(DataType.ClinicalResource.ImmunizationsResource, 30, fetchedDaysAgo = 30)
    /**
     * Dated 60 days back but fetched 1 day ago, so only this immunization passes the fetch cutoff
     * of 7 days and shows up as an update.
     */
    private val recentCovid = record(DataType.ClinicalResource.ImmunizationsResource, 60, fetchedDaysAgo = 1)
    private val oldTetanus = record(DataType.ClinicalResource.ImmunizationsResource, 5000)
    private val recentHeartRate = record(DataType.OMHealthResource.HeartRate, 1)
    private val oldHeartRate = record(DataType.OMHealthResource.HeartRate, 400)
    /**
     * Inside the last year and fetched 2 days ago, yet deleted: the reads must leave it out, while
     * getRecordUpdates must report it as a DELETION.
     */
    private val deletedFlu = record(DataType.ClinicalResource.ImmunizationsResource, 90, fetchedDaysAgo = 2, deleted = true)
    /**
     * 365 days back: the 400-day heart rate and the 5000-day tetanus fall before it, and the 30,
     * 60 and 90-day records after it.
     */
    private val lastYear = Date(now - 365 * day)

    @Before
    fun connect() {
        // Synchronized because the subscriber is called from threads other than the one that pumps
        // and reads the list.
        val notifications = Collections.synchronizedList(mutableListOf<CommonHealthNotification>())
        // The host comes first: its constructor installs the keystore and CommonHealth's package,
        // and clears a shared store and records left by an earlier test.
        host = CommonHealthHost(application, ExampleClientApp.COMMONHEALTH_APP_ID, ExampleClientApp.AUTHORIZATION_URI, ExampleClientApp.CALLBACK_URI)
        store = ExampleClientApp.startClientApp(application, { notifications += it }, immunizationsRequest)
        host.launch(store.buildAuthorizationIntent(application, immunizationsRequest))
        (host.nextActivity() as ConsentActivity).consent()
        host.nextActivity() // the redirect
        host.nextActivity() // the authorization screen again
        host.pump { notifications.any { it is CommonHealthNotification.AuthorizationCompleted } }
        // Added only after the connection completes, into a list the host's constructor emptied.
        CommonHealthRecords.records += listOf(recentFlu, recentCovid, oldTetanus, recentHeartRate, oldHeartRate, deletedFlu)
    }

    @Test
    fun readSampleQueryReturnsTheAskedTypeWithinTheDates() {
        val immunizations = setOf(DataType.ClinicalResource.ImmunizationsResource)
        // With a null first date and lastYear second, the expected ids are only the 30 and 60-day
        // immunizations: tetanus is too old, deletedFlu is deleted, and heart rates are another
        // type.
        val read = host.await { store.readSampleQuery(application, ALIAS, immunizations, Pair(null, lastYear)) }
        assertEquals(setOf(recentFlu.chId, recentCovid.chId), read.map { (it as FHIRSampleDataQueryResult).chId }.toSet())
        assertEquals(recentFlu.json, read.single { (it as FHIRSampleDataQueryResult).chId == recentFlu.chId }.json)

        // The added date keeps records fetched after it: recentFlu (fetched 30 days ago) drops
        // out, and deletedFlu stays excluded though fetched 2 days ago.
        val fetchedLately = host.await { store.readSampleQuery(application, ALIAS, immunizations, Pair(null, lastYear), Date(now - 7 * day)) }
        assertEquals(listOf(recentCovid.chId), fetchedLately.map { (it as FHIRSampleDataQueryResult).chId })
        // An alias with no connection yields an empty list rather than an error.
        assertTrue(host.await { store.readSampleQuery(application, "no connection", immunizations, Pair(null, null)) }.isEmpty())
    }

    @Test
    fun readMHealthSampleQueryReturnsTheAskedTypeWithinTheDates() {
        val heartRate = setOf(DataType.OMHealthResource.HeartRate)
        // Between now and lastYear only the 1-day heart rate fits; the 400-day one is older than
        // lastYear.
        val read = host.await { store.readMHealthSampleQuery(application, ALIAS, heartRate, Pair(Date(now), lastYear)) }
        val sample = read.single() as MHealthSampleDataQueryResult
        assertEquals(recentHeartRate.chId, sample.chId)
        assertEquals(DataType.OMHealthResource.HeartRate, sample.resourceType)
    }

    @Test
    fun getRecordUpdatesListsTheChangesAfterTheDate() {
        // Updates go by fetch date, not record date, and cover both types: recentCovid (60 days
        // old, fetched 1 day ago), the heart rate fetched 1 day ago, and the deleted flu fetched 2
        // days ago.
        val updates = host.await { store.getRecordUpdates(application, ALIAS, after = Date(now - 7 * day)) }
        assertEquals(
            mapOf(recentCovid.chId to UpdateType.UPDATE_OR_INSERT, recentHeartRate.chId to UpdateType.UPDATE_OR_INSERT, deletedFlu.chId to UpdateType.DELETION),
            updates.associate { it.CHRecordId to it.updateType }
        )
    }
}
