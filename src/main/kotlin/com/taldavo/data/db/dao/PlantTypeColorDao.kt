/*
 * Colors per plant type, observed as a full list that re-emits after each change.
 */
package com.taldavo.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.taldavo.data.db.entities.PlantTypeColor

import kotlinx.coroutines.flow.Flow

@Dao
interface PlantTypeColorDao {
    @Query("SELECT * FROM plant_type_colors")
    fun observeAll(): Flow<List<PlantTypeColor>>

    /**
     * REPLACE deletes any row with the same primary key, then inserts this one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(color: PlantTypeColor)
}
