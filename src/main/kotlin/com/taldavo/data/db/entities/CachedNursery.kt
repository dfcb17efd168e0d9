/*
 * Room table row caching one nursery, keyed by id, with name.
 */
package com.taldavo.data.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "cached_nurseries")
data class CachedNursery(
    @PrimaryKey val id: Int,
    val name: String
)
