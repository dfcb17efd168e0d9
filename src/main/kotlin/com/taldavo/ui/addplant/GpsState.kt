/*
 * Immutable location snapshot whose coordinates stay null until a fix or manual entry.
 */
package com.taldavo.ui.addplant

data class GpsState(
    val lat: Double? = null,
    val lng: Double? = null,
    val accuracy: Float? = null,
    val isLoading: Boolean = false,
    val error: String? = null,
)
