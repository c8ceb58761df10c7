/*
 * Holds at most size entries keyed by string, and setting a new key while full evicts the key at
 * the end of the recency list. The map and the list are immutable and are rebuilt together on
 * every change under one lock, so readers never see one updated without the other; get and set
 * both move the key to the front.
 */
package org.bralaren.android.common.util

class LRUCache<T> (
    private val size: Int = 8
) {

    private val cacheLock = Any()
    private var cacheMap: Map<String, T> = mapOf()
    // Most recently used identifier first, least recently used last
    private var useList: List<String> = listOf()

    fun get(identifier: String): T? {
        synchronized(cacheLock) {
            val existing = cacheMap[identifier]
            if (existing != null) {
                useList = listOf(identifier) + useList.filter { i -> identifier != i }
                assert(useList.size <= size)
                assert(cacheMap.size <= size)
            }
            return existing
        }
    }

    fun set(identifier: String, entry: T) {
        synchronized(cacheLock) {
            if (cacheMap.size >= size && !cacheMap.containsKey(identifier)) {
                // Example with size 2 and list [b, a]: setting c evicts a, leaving [c, b].
                val identifierToEvict = useList.last()
                useList = listOf(identifier) + useList.filter { i -> identifierToEvict != i }
                cacheMap = cacheMap.minus(identifierToEvict) + Pair(identifier, entry)
            }
            else {
                useList = listOf(identifier) + useList.filter { i -> identifier != i }
                cacheMap = cacheMap + Pair(identifier, entry)
            }
            assert(useList.size <= size)
            assert(cacheMap.size <= size)
        }
    }

    fun remove(identifier: String) {
        synchronized(cacheLock) {
            useList = useList.filter { i -> identifier != i }
            cacheMap = cacheMap.minus(identifier)
            assert(useList.size <= size)
            assert(cacheMap.size <= size)
        }
    }

    fun flush() {
        synchronized(cacheLock) {
            cacheMap = mapOf()
            useList = listOf()
        }
    }

}
