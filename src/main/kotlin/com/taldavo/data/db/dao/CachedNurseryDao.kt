/*
 * Local nursery cache, read in name order and refreshed as a whole through replaceAll.
 */
package com.taldavo.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction

import com.taldavo.data.db.entities.CachedNursery

@Dao
interface CachedNurseryDao {
    @Query("SELECT * FROM cached_nurseries ORDER BY name")
    suspend fun getAll(): List<CachedNursery>

    @Query("DELETE FROM cached_nurseries")
    suspend fun deleteAll()

    @Insert
    suspend fun insertAll(nurseries: List<CachedNursery>)

    /**
     * The argument is joined with '%', so a % or _ inside it also acts as a wildcard; SQLite LIKE
     * ignores ASCII case by default.
     */
    @Query("SELECT * FROM cached_nurseries WHERE name LIKE :prefix || '%' ORDER BY name")
    suspend fun searchByPrefix(prefix: String): List<CachedNursery>

    /**
     * Delete and insert share one transaction, so a failed insert rolls back the delete and the
     * old rows remain.
     */
    @Transaction
    suspend fun replaceAll(nurseries: List<CachedNursery>) {
        deleteAll()
        insertAll(nurseries)
    }
}
