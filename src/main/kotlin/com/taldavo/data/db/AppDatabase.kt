/*
 * Room database for four tables: plants waiting to be uploaded, cached plant types, cached
 * nurseries and per-type colors. Room generates the implementation of this class and of each DAO
 * accessor.
 */
package com.taldavo.data.db

import androidx.room.Database
import androidx.room.RoomDatabase

import com.taldavo.data.db.dao.CachedNurseryDao
import com.taldavo.data.db.dao.CachedPlantTypeDao
import com.taldavo.data.db.dao.PendingPlantDao
import com.taldavo.data.db.dao.PlantTypeColorDao
import com.taldavo.data.db.entities.CachedNursery
import com.taldavo.data.db.entities.CachedPlantType
import com.taldavo.data.db.entities.PendingPlant
import com.taldavo.data.db.entities.PlantTypeColor

/**
 * Room checks this version against the schema stored on the device, so changing any listed entity
 * without raising it makes opening the database fail; exportSchema false means no schema file is
 * written at build time.
 */
@Database(
    entities = [
        PendingPlant::class,
        CachedPlantType::class,
        CachedNursery::class,
        PlantTypeColor::class,
    ],
    version = 3,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun pendingPlantDao(): PendingPlantDao
    abstract fun cachedPlantTypeDao(): CachedPlantTypeDao
    abstract fun cachedNurseryDao(): CachedNurseryDao
    abstract fun plantTypeColorDao(): PlantTypeColorDao
}
