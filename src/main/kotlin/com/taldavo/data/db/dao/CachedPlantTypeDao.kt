/*
 * Local plant-type cache, read in name order or by name prefix and refreshed wholesale through
 * replaceAll.
 */
package com.taldavo.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction

import com.taldavo.data.db.entities.CachedPlantType

@Dao
interface CachedPlantTypeDao {
    @Query("SELECT * FROM cached_plant_types ORDER BY name")
    suspend fun getAll(): List<CachedPlantType>

    @Query("DELETE FROM cached_plant_types")
    suspend fun deleteAll()

    @Insert
    suspend fun insertAll(types: List<CachedPlantType>)

    /**
     * Lets callers test whether the cache is empty without loading the rows.
     */
    @Query("SELECT COUNT(*) FROM cached_plant_types")
    suspend fun count(): Int

    @Query("SELECT * FROM cached_plant_types WHERE name LIKE :prefix || '%' ORDER BY name")
    suspend fun searchByPrefix(prefix: String): List<CachedPlantType>

    /**
     * One transaction, so readers see either the old list or the new one, never an empty table in
     * between.
     */
    @Transaction
    suspend fun replaceAll(types: List<CachedPlantType>) {
        deleteAll()
        insertAll(types)
    }
}
