/*
 * The Room database that holds the key-value table and hands out its DAO, for
 * KeyValueLocalDataStore. Room's annotation processor generates the implementation.
 */
package org.bralaren.android.common.keyvaluestore.room

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [KeyValueEntry::class], version = 1, exportSchema = false)
abstract class KeyValueDatabase : RoomDatabase() {
    abstract fun keyValueEntryDao(): KeyValueEntryDao
}
