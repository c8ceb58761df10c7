/*
 * The host's part of a run under Robolectric: what the device and Android would do around the
 * client app. It installs the stand-ins (the Android Keystore, the CommonHealth app with its
 * package, receiver, consent screen and data-query provider), lets broadcasts to a manifest
 * receiver reach it only by its name as Android 8+ does, runs the work that the library's
 * receivers enqueue for its JobIntentServices the way JobScheduler does, and opens the activities
 * that the apps start, with the referrer Android gives them.
 */
package org.bralaren.android.example

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.Service
import android.app.job.IJobCallback
import android.app.job.IJobService
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobWorkItem
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.bralaren.android.commonhealthclient.CommonHealthStore
import org.bralaren.android.phr.service.interapp.CommonHealthApp
import org.bralaren.android.phr.service.interapp.ConsentActivity
import org.bralaren.android.phr.service.interapp.InterappBroadcastReceiver
import org.bralaren.android.phr.service.interapp.dataquery.CommonHealthRecords
import org.bralaren.android.phr.service.interapp.dataquery.DataQueryHandler
import org.bralaren.android.phr.service.interapp.dataquery.DataQueryResponseProvider
import org.bralaren.android.stubs.keystore.AndroidKeyStoreStandIn
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowJobScheduler

class CommonHealthHost(
    val application: Application,
    commonHealthAppId: String,
    authorizationUri: String,
    callbackUri: String
) {
    val commonHealth: CommonHealthApp
    private val controllers = mutableMapOf<String, ActivityController<out Activity>>()
    private var foreground: ActivityController<out Activity>? = null
    private var foregroundPackage: String? = null

    init {
        AndroidKeyStoreStandIn.install()
        // A store left by an earlier test of this sandbox.
        CommonHealthStore::class.java.getDeclaredField("sharedInstance").apply { isAccessible = true }.set(null, null)
        JobSchedulerRecorder.enqueued.clear()
        val packageManager = shadowOf(application.packageManager)
        // Android 8+ gives manifest receivers only broadcasts that name them (Robolectric would
        // also match them by action).
        shadowOf(application).registeredReceivers
            .filter { it.broadcastReceiver.javaClass.name.startsWith(application.packageName) }
            .forEach {
                application.unregisterReceiver(it.broadcastReceiver)
                application.registerReceiver(it.broadcastReceiver, IntentFilter(), Context.RECEIVER_EXPORTED)
            }
        // The client app's manifest gives its redirect activity the callback uri's filter.
        val redirectActivity = ComponentName(application.packageName, "org.bralaren.android.commonhealthclient.RedirectUriReceiverActivity")
        packageManager.addActivityIfNotPresent(redirectActivity)
        packageManager.addIntentFilterForActivity(redirectActivity, viewFilter(callbackUri))
        // CommonHealth installed: its package, receiver, consent screen and data-query provider.
        packageManager.installPackage(PackageInfo().apply {
            packageName = commonHealthAppId
            applicationInfo = ApplicationInfo().apply { packageName = commonHealthAppId }
        })
        val consentActivity = ComponentName(commonHealthAppId, ConsentActivity::class.java.name)
        packageManager.addActivityIfNotPresent(consentActivity)
        packageManager.addIntentFilterForActivity(consentActivity, viewFilter(authorizationUri))
        packageManager.addReceiverIfNotPresent(ComponentName(commonHealthAppId, InterappBroadcastReceiver::class.java.name))
        application.registerReceiver(InterappBroadcastReceiver(), IntentFilter(), Context.RECEIVER_EXPORTED)
        commonHealth = CommonHealthApp(application, commonHealthAppId, authorizationUri)
        shadowOf(commonHealth.appIdentifier).setCreatorPackage(commonHealthAppId)
        CommonHealthApp.running = commonHealth
        CommonHealthRecords.records.clear()
        Robolectric.setupContentProvider(DataQueryResponseProvider::class.java, DataQueryHandler.AUTHORITY)
    }

    private fun viewFilter(uri: String) = IntentFilter(Intent.ACTION_VIEW).apply {
        addCategory(Intent.CATEGORY_DEFAULT)
        addCategory(Intent.CATEGORY_BROWSABLE)
        Uri.parse(uri).let { addDataScheme(it.scheme); addDataAuthority(it.host, null) }
    }

    /** Removes CommonHealth's package, as uninstalling it would. */
    fun uninstallCommonHealth() = shadowOf(application.packageManager).deletePackage(commonHealth.appId)

    /** Runs [block] (a library call) off the main thread while the device runs, and returns its result. */
    fun <T> await(block: suspend CoroutineScope.() -> T): T {
        val call = start(block)
        pump { call.isCompleted }
        return runBlocking { call.await() }
    }

    /** Starts [block] (a library call) off the main thread; [await] or [pump] let it run. */
    fun <T> start(block: suspend CoroutineScope.() -> T): Deferred<T> = CoroutineScope(Dispatchers.Default).async(block = block)

    /** Lets the main looper and the enqueued jobs run until [done], for 20 s at most. */
    fun pump(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "Timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            JobSchedulerRecorder.enqueued.poll()?.let { (job, work) -> runJob(job, work) }
            Thread.sleep(2)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Opens [intent]'s activity as Android would: the one in front stops, and the new activity
     * starts, or for SINGLE_TOP the running one comes back with the intent.
     */
    fun launch(intent: Intent): Activity {
        val resolved = intent.component ?: application.packageManager.resolveActivity(intent, 0)
            ?.activityInfo?.let { ComponentName(it.packageName, it.name) }
            ?: throw IllegalStateException("No activity for $intent")
        val running = controllers[resolved.className]?.takeIf { !it.get().isFinishing && intent.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0 }
        foreground?.takeIf { it !== running }?.pause()?.stop()
        val controller = running?.restart()?.newIntent(intent)?.resume()
            ?: Robolectric.buildActivity(Class.forName(resolved.className).asSubclass(Activity::class.java), intent).also {
                // Android tells the activity which app started it.
                Activity::class.java.getDeclaredField("mReferrer").apply { isAccessible = true }.set(it.get(), foregroundPackage)
                controllers[resolved.className] = it
                it.setup()
            }
        foreground = controller
        foregroundPackage = resolved.packageName
        return controller.get()
    }

    /** Opens a screen of the client app, the context an app calls from when it opens others. */
    fun openAppScreen(): Activity = launch(Intent(application, Activity::class.java))

    /** Waits for the next activity an app starts and opens it. */
    fun nextActivity(): Activity {
        val started = shadowOf(application)
        pump { started.peekNextStartedActivity() != null }
        return launch(started.nextStartedActivity)
    }

    /** Plays JobScheduler: binds the job's service and hands it its work through JobParameters. */
    private fun runJob(job: JobInfo, work: JobWorkItem) {
        val service: Service = Robolectric.buildService(Class.forName(job.service.className).asSubclass(Service::class.java)).create().get()
        val queue = ConcurrentLinkedQueue(listOf(work))
        val callback = object : IJobCallback.Stub() {
            override fun dequeueWork(jobId: Int): JobWorkItem? = queue.poll()
            override fun completeWork(jobId: Int, workId: Int) = true
            override fun jobFinished(jobId: Int, reschedule: Boolean) {}
            override fun acknowledgeStartMessage(jobId: Int, ongoing: Boolean) {}
            override fun acknowledgeStopMessage(jobId: Int, reschedule: Boolean) {}
            override fun acknowledgeGetTransferredDownloadBytesMessage(jobId: Int, workId: Int, bytes: Long) {}
            override fun acknowledgeGetTransferredUploadBytesMessage(jobId: Int, workId: Int, bytes: Long) {}
            override fun updateEstimatedNetworkBytes(jobId: Int, item: JobWorkItem?, download: Long, upload: Long) {}
            override fun updateTransferredNetworkBytes(jobId: Int, item: JobWorkItem?, download: Long, upload: Long) {}
            override fun setNotification(jobId: Int, id: Int, notification: Notification?, policy: Int) {}
        }
        val parameters = JobParameters(callback, null, job.id, job.extras, job.transientExtras, null, 0, false, false, false, null, null, null)
        IJobService.Stub.asInterface(service.onBind(Intent())).startJob(parameters)
    }
}

/** JobScheduler's shadow, also keeping the work enqueued for each job. */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
class JobSchedulerRecorder : ShadowJobScheduler.ShadowJobSchedulerImpl() {
    @Implementation
    override fun enqueue(job: JobInfo, work: JobWorkItem): Int {
        enqueued += job to work
        return super.enqueue(job, work)
    }

    companion object {
        val enqueued = ConcurrentLinkedQueue<Pair<JobInfo, JobWorkItem>>()
    }
}
