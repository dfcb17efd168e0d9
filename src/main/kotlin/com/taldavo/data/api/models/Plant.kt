/*
 * Gson maps the server's snake_case keys onto these camelCase properties; the nullable fields may
 * be absent from a plant's JSON.
 */
package com.taldavo.data.api.models

import com.google.gson.annotations.SerializedName

data class Plant(
    val id: Int,
    @SerializedName("plant_type_id") val plantTypeId: Int?,
    val lat: String,
    val lng: String,
    @SerializedName("planted_at") val plantedAt: String?,
    val nursery: String?,
    @SerializedName("photo_url") val photoUrl: String?,
    @SerializedName("plant_type_name") val plantTypeName: String?,
)
