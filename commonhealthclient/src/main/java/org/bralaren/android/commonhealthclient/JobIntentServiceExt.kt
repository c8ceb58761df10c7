package org.bralaren.android.commonhealthclient

/**
 * Creates a [ServiceModelFactory] backed by the shared [CommonHealthStore] instance.
 */
internal val serviceModelFactory: ServiceModelFactory
    get() = ServiceModelFactory(CommonHealthStore.getSharedInstance())
