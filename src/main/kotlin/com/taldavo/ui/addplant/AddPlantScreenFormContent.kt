/*
 * Renders the nursery part of the add-plant form: a search field inside a card with a suggestion
 * list below it. Three caller-owned state holders carry the search text, the dropdown flag and the
 * chosen nursery. Typing updates both text values, asks the view model to search, and opens the
 * dropdown. The list shows only when `uiState` holds suggestions. Picking one fixes the name, then
 * closes the list and asks the view model to clear it.
 */
package com.taldavo.ui.addplant

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Nursery card: a search field whose input is mirrored into the nursery value,
// with a dropdown of suggestions loaded by the view model.
@Composable
internal fun AddPlantFormInputFields(
    viewModel: AddPlantViewModel,
    uiState: AddPlantUiState,
    nurserySearchState: MutableState<String>,
    nurseryDropdownVisibleState: MutableState<Boolean>,
    nurseryState: MutableState<String>
) {
    // Delegating with `by` sends every write back into the caller's MutableState, so the parent
    // reads the same values and recomposes on change.
    var nurserySearch by nurserySearchState
    var nurseryDropdownVisible by nurseryDropdownVisibleState
    var nursery by nurseryState

    FormCard {
        SectionTitle("🏡 Питомник")
        Spacer(Modifier.height(8.dp))

        Column {
            // Each keystroke also writes `nursery`, so typed text that matches no suggestion still
            // counts as the nursery. The dropdown opens only for a non-blank query, so "  " keeps
            // it closed. Losing focus always closes it.
            OutlinedTextField(
                value = nurserySearch,
                onValueChange = { q ->
                    nurserySearch = q
                    nursery = q
                    viewModel.searchNurseries(q)
                    nurseryDropdownVisible = q.isNotBlank()
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .onFocusChanged { state ->
                        if (!state.isFocused) nurseryDropdownVisible = false
                    },
                placeholder = {
                    Text(
                        "Введіть назву питомника...",
                        color = TextSecondary,
                        fontSize = 15.sp
                    )
                },
                trailingIcon = if (nurserySearch.isNotEmpty()) {
                    {
                        // The clear button appears only while the search text is non-empty. It
                        // receives the state holders rather than their values so it can write
                        // them, and the value it returns is invoked at once.
                        NurseryClearButtonContent(viewModel, nurserySearchState, nurseryState, nurseryDropdownVisibleState)()
                    }
                } else null,
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    cursorColor = Green,
                    focusedBorderColor = Green,
                    unfocusedBorderColor = BorderColor
                ),
                shape = RoundedCornerShape(10.dp),
                textStyle = TextStyle(color = TextPrimary, fontSize = 16.sp)
            )

            // Dropdown list of suggestions.
            if (nurseryDropdownVisible && uiState.nurserySuggestions.isNotEmpty()) {
                // Both the flag and a non-empty suggestion list are required, so an open flag with
                // no results draws nothing. The top corners are square and the bottom ones
                // rounded, and clip comes before background so the fill follows that shape.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(
                            RoundedCornerShape(
                                topStart = 0.dp,
                                topEnd = 0.dp,
                                bottomStart = 10.dp,
                                bottomEnd = 10.dp
                            )
                        )
                        .background(Color(0xFF0F172A))
                        .border(
                            1.dp,
                            BorderColor,
                            RoundedCornerShape(
                                topStart = 0.dp,
                                topEnd = 0.dp,
                                bottomStart = 10.dp,
                                bottomEnd = 10.dp
                            )
                        )
                ) {
                    // Rows appear in the order the view model supplied them, and each row is
                    // clickable on its full width.
                    uiState.nurserySuggestions.forEach { nr ->
                        Text(
                            text = nr.name,
                            style = TextStyle(color = TextPrimary, fontSize = 15.sp),
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // Writing the name into both states makes the field show
                                    // exactly the value stored as the nursery.
                                    nurserySearch = nr.name
                                    nursery = nr.name
                                    nurseryDropdownVisible = false
                                    // Hiding the flag alone would leave the old results in place.
                                    // Clearing them as well means a later keystroke shows the list
                                    // again only once suggestions are reloaded.
                                    viewModel.clearNurserySuggestions()
                                }
                                .padding(horizontal = 16.dp, vertical = 12.dp)
                        )
                        // A divider follows every row, the last one included.
                        HorizontalDivider(color = BorderColor)
                    }
                }
            }
        }
    }
}
