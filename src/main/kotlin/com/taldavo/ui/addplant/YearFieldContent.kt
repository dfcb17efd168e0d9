/*
 * Draws the planting-year block of a form: a title, a gap, then a bordered row that shows the
 * chosen year or a placeholder. Tapping the row only sets showYearPicker to true; the picker
 * itself is left to whatever observes that state. While a year is set, the row ends in a reset
 * button that puts selectedYear back to null. Otherwise it ends in a calendar icon. Both states
 * are shared MutableState objects, so changes made here recompose this row and also reach the
 * caller.
 */
package com.taldavo.ui.addplant

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class YearFieldContent(
    private val showYearPicker: MutableState<Boolean>,
    private val selectedYear: MutableState<Int?>,
) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(formCard: ColumnScope) {
        SectionTitle("📅 Год посадки")
        Spacer(Modifier.height(10.dp))
        // Modifier order matters here. clip comes before clickable, so the press ripple stays
        // inside the rounded corners. padding comes after clickable, so the padded area is
        // tappable too.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .border(1.5.dp, BorderColor, RoundedCornerShape(10.dp))
                .clickable { showYearPicker.value = true }
                .padding(horizontal = 14.dp, vertical = 13.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // For example, selectedYear = 2019 shows "2019" in TextPrimary, while null shows the
            // placeholder in a fixed muted colour. weight(1f) lets the text take the spare width,
            // so the trailing icon stays at the right edge.
            Text(
                text = selectedYear.value?.toString() ?: "Выберите год...",
                style = TextStyle(
                    color = if (selectedYear.value != null) TextPrimary else Color(0xFF64748B),
                    fontSize = 16.sp,
                ),
                modifier = Modifier.weight(1f),
            )
            if (selectedYear.value != null) {
                // The inner IconButton handles its own tap, so clearing the year does not also
                // open the picker. On the next recomposition the placeholder and calendar icon
                // come back.
                IconButton(onClick = { selectedYear.value = null }, modifier = Modifier.size(24.dp)) {
                    Icon(Icons.Default.Close, contentDescription = "Сбросить", tint = TextSecondary, modifier = Modifier.size(16.dp))
                }
            } else {
                // The calendar icon has no content description because it is only decorative; the
                // whole row is the tap target.
                Icon(Icons.Default.CalendarToday, contentDescription = null, tint = TextSecondary, modifier = Modifier.size(18.dp))
            }
        }
    }
}
