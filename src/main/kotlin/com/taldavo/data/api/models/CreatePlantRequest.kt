package com.taldavo.data.api.models

import com.google.gson.annotations.SerializedName

/**
 * The body of a plant creation; photoUrl is the url an earlier upload returned.
 */
data class CreatePlantRequest(
    @SerializedName("plant_type_id") val plantTypeId: Int,
    val lat: Double,
    val lng: Double,
    @SerializedName("planted_at") val plantedAt: String?,
    val nursery: String?,
    @SerializedName("photo_url") val photoUrl: String?,
)
