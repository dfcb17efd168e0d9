/*
 * Renders the required plant-type field inside a column: a section title, a gap, then a bordered,
 * tappable row that shows the chosen type name or a placeholder. The row only reads selectedTypeId
 * and selectedTypeName. A tap sets showTypeDialog to true and nothing more, so the caller must act
 * on that flag and write the id and name.
 */
package com.taldavo.ui.addplant

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Icon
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

/**
 * Extension on ColumnScope so its pieces stack inside the caller's column; all three states are
 * owned by the caller.
 */
@Composable
internal fun ColumnScope.TypeFieldContent(
    selectedTypeId: MutableState<Int?>, showTypeDialog: MutableState<Boolean>, selectedTypeName: MutableState<String>
) {
    SectionTitle("🌿 Вид растения *")
    Spacer(Modifier.height(10.dp))
    // Clip comes before clickable so the ripple stays inside the rounded corners. Padding comes
    // after clickable so the whole padded area responds to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .border(
                1.5.dp,
                if (selectedTypeId.value != null) Green else BorderColor, RoundedCornerShape(10.dp)
            )
            .clickable { showTypeDialog.value = true }
            .padding(horizontal = 14.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // The placeholder and its grey colour depend on a blank name, not on a null id. So a set
        // id with a blank name shows the placeholder inside a Green border. weight(1f) pushes the
        // icon to the right edge.
        Text(
            text = selectedTypeName.value.ifBlank { "Выберите вид..." },
            modifier = Modifier.weight(1f),
            style = TextStyle(
                color = if (selectedTypeName.value.isBlank()) Color(0xFF64748B) else TextPrimary,
                fontSize = 16.sp
            )
        )
        // The null content description marks the icon as decorative; the text beside it carries
        // the meaning.
        Icon(
            Icons.Default.ArrowDropDown, null, tint = TextSecondary
        )
    }
}
