/*
 * A round close-icon button that resets the nursery input when tapped. It empties the search text
 * and the chosen nursery, hides the suggestion dropdown and asks the view model to drop its
 * nursery suggestions. All three states are MutableState holders handed in by the caller, so the
 * reset shows wherever else they are read.
 */
package com.taldavo.ui.addplant

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class NurseryClearButtonContent(
    private val viewModel: AddPlantViewModel,
    private val nurserySearch: MutableState<String>,
    private val nursery: MutableState<String>,
    private val nurseryDropdownVisible: MutableState<Boolean>,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // The click lambda is remembered with viewModel as its key, so the same lambda instance is
        // reused across recompositions until a different view model is passed.
        IconButton(onClick = remember(viewModel) {
            {
                // Search text, selection and dropdown visibility are cleared together, so the
                // field never stays open on an empty query.
                nurserySearch.value = ""
                nursery.value = ""
                nurseryDropdownVisible.value = false
                viewModel.clearNurserySuggestions()
            }
        }) {
            Icon(
                Icons.Default.Close,
                contentDescription = "Очистить",
                tint = TextSecondary,
                modifier = Modifier.size(18.dp),
            )
        }
    }
}
