/*
 * Gives any Activity a view-model factory backed by the shared CommonHealthStore instance.
 */
package org.bralaren.android.commonhealthclient

import android.app.Activity

internal val Activity.vmFactory get() = ViewModelFactory(CommonHealthStore.getSharedInstance())
