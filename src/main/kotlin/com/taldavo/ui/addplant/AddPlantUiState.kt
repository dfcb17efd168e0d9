/*
 * Holds one immutable snapshot of the add-plant screen: loaded plant types, type and nursery
 * suggestions, loading and saving flags, an error and the created type.
 */
package com.taldavo.ui.addplant

import com.taldavo.data.api.models.Nursery
import com.taldavo.data.api.models.PlantType

data class AddPlantUiState(
    val plantTypes: List<PlantType> = emptyList(),
    val plantTypeSuggestions: List<PlantType> = emptyList(),
    val nurserySuggestions: List<Nursery> = emptyList(),
    val isLoadingTypes: Boolean = false,
    val isSaving: Boolean = false,
    val saved: Boolean = false,
    val error: String? = null,
    val createdType: PlantType? = null,
)
