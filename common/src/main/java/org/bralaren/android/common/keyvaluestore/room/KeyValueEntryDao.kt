/*
 * Room data access for a key-value table whose entries are looked up by name within a namespace;
 * every call suspends, inserts overwrite conflicting rows, and deletes work on one name or a whole
 * namespace.
 */
package org.bralaren.android.common.keyvaluestore.room

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface KeyValueEntryDao {

  /**
   * Returns null when no row has both the name and the namespace.
   */
  @Query("SELECT * FROM key_value_store_table WHERE name = :name AND namespace = :namespace LIMIT 1")
  suspend fun get(name: String, namespace: String): KeyValueEntry?

  @Insert(onConflict = OnConflictStrategy.REPLACE)
  suspend fun insert(entry: KeyValueEntry)

  /**
   * Returns the count of rows removed, zero when nothing matched.
   */
  @Query("DELETE FROM key_value_store_table WHERE name = :name AND namespace = :namespace")
  suspend fun delete(name: String, namespace: String): Int

  // Deletes every entry in the given namespace
  @Query("DELETE FROM key_value_store_table WHERE namespace = :namespace")
  suspend fun delete(namespace: String): Int
}
