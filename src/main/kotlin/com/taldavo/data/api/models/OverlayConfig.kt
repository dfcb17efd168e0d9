package com.taldavo.data.api.models

import com.google.gson.annotations.SerializedName

/**
 * The park overlay image: url is the image's path on the server, the centre and spans are in
 * degrees, rotation is the bearing in degrees and opacity runs from 0 to 1.
 */
data class OverlayConfig(
    val url: String,
    @SerializedName("center_lat") val centerLat: Double,
    @SerializedName("center_lng") val centerLng: Double,
    @SerializedName("width_deg") val widthDeg: Double,
    @SerializedName("height_deg") val heightDeg: Double,
    val rotation: Float,
    val opacity: Float,
)
