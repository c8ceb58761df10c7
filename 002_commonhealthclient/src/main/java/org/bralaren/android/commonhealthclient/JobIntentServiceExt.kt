package org.bralaren.android.commonhealthclient

import androidx.core.app.JobIntentService

/**
 * Creates a [ServiceModelFactory] backed by the shared [CommonHealthStore] instance.
 */
fun JobIntentService.getServiceModelFactory(): ServiceModelFactory =
    ServiceModelFactory(CommonHealthStore.sharedInstance)
