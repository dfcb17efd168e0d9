/*
 * Outbox for plants recorded on the device: rows are inserted, read oldest first while unsynced,
 * then marked synced or given an error text. Synced rows are purged separately, and the Flows
 * re-emit on each table change.
 */
package com.taldavo.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

import com.taldavo.data.db.entities.PendingPlant

import kotlinx.coroutines.flow.Flow

@Dao
interface PendingPlantDao {
    /**
     * markFailed leaves synced at 0, so failed rows come back here on the next pass.
     */
    @Query("SELECT * FROM pending_plants WHERE synced = 0 ORDER BY createdAt")
    suspend fun getUnsynced(): List<PendingPlant>

    @Query("SELECT * FROM pending_plants ORDER BY createdAt DESC")
    fun observeAll(): Flow<List<PendingPlant>>

    @Query("SELECT COUNT(*) FROM pending_plants WHERE synced = 0")
    fun observeUnsyncedCount(): Flow<Int>

    /**
     * Returns the new row id, the key later passed to markSynced, markFailed and updatePhotoUrl.
     */
    @Insert
    suspend fun insert(plant: PendingPlant): Long

    @Query("UPDATE pending_plants SET synced = 1 WHERE id = :id")
    suspend fun markSynced(id: Long)

    @Query("UPDATE pending_plants SET syncError = :error WHERE id = :id")
    suspend fun markFailed(id: Long, error: String)

    /**
     * Removes only uploaded rows; failed rows stay.
     */
    @Query("DELETE FROM pending_plants WHERE synced = 1")
    suspend fun deleteSynced()

    @Query("UPDATE pending_plants SET photoUrl = :url WHERE id = :id")
    suspend fun updatePhotoUrl(id: Long, url: String)
}
