/*
 * Room table row caching one plant type, keyed by id, with name.
 */
package com.taldavo.data.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "cached_plant_types")
data class CachedPlantType(
    @PrimaryKey val id: Int,
    val name: String
)
