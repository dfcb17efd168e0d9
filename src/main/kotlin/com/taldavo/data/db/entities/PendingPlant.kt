package com.taldavo.data.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An id of 0 lets Room generate one on insert. createdAt holds epoch milliseconds at construction,
 * and synced starts false.
 */
@Entity(tableName = "pending_plants")
data class PendingPlant(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val plantTypeId: Int,
    val plantTypeName: String,
    val lat: Double,
    val lng: Double,
    val plantedAt: String?,
    val nursery: String?,
    val localPhotoPath: String?,
    val photoUrl: String?,
    val createdAt: Long = System.currentTimeMillis(),
    val synced: Boolean = false,
    val syncError: String? = null
)
