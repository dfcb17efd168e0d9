/*
 * Room row storing one color hex string per plant type id.
 */
package com.taldavo.data.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "plant_type_colors")
data class PlantTypeColor(
    @PrimaryKey val plantTypeId: Int,
    val colorHex: String
)
