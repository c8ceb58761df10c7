/*
 * Contract for syncing the clock with a remote source and checking whether a sync is still needed.
 */
package org.bralaren.android.common.time.clocksync

import java.util.Date

interface RemoteClockSyncService {

    /**
     * Will contact the configured server pool and synchronize the clock. Will return the resultant now() time
     * or null if unable to sync.
     */
    suspend fun sync(): Date?

    fun needsSync(): Boolean // helper method

}
