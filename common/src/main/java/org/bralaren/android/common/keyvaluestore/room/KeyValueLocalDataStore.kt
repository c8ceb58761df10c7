/*
 * Implements the store over a Room DAO and runs every call on an injectable dispatcher, IO by
 * default, so database work never blocks the caller's thread. Values are stored exactly as given,
 * which is why isSecure returns false.
 */
package org.bralaren.android.common.keyvaluestore.room

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.bralaren.android.common.keyvaluestore.NamespacedKeyValueStore

class KeyValueLocalDataStore(
    private val keyValueEntryDao: KeyValueEntryDao,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : NamespacedKeyValueStore {

    override fun isSecure(): Boolean = false

    override suspend fun get(name: String, namespace: String): ByteArray? = withContext(ioDispatcher) {
        keyValueEntryDao.get(name, namespace)?.value
    }

    override suspend fun set(name: String, namespace: String, value: ByteArray) {
        withContext(ioDispatcher) {
            // Whether an existing name and namespace pair is overwritten depends on the DAO's
            // insert conflict strategy.
            keyValueEntryDao.insert(KeyValueEntry(name, namespace, value))
        }
    }

    /**
     * Returns the DAO's Int result; because name and namespace form the primary key, at most one
     * row can match.
     */
    override suspend fun remove(name: String, namespace: String): Int = withContext(ioDispatcher) {
        keyValueEntryDao.delete(name, namespace)
    }

    /**
     * Deletes every entry in the namespace, whatever its name.
     */
    override suspend fun remove(namespace: String): Int = withContext(ioDispatcher) {
        keyValueEntryDao.delete(namespace)
    }
}
