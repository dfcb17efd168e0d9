/*
 * Shows a fixed set of hex colours as round swatches in an AlertDialog and hands the chosen hex
 * string back to the caller. The dialog keeps no selection of its own; it marks whichever swatch
 * matches initialColorHex. The caller must actually hide the dialog in onDismiss, because a swatch
 * tap, the button and a tap outside all end there.
 */
package com.taldavo.ui.components

import android.graphics.Color as AndroidColor
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * Each entry must be a hex string that parseColor accepts. The list order fixes the grid, and the
 * first entry is the fallback when no colour is stored.
 */
private val PresetColors = listOf(
    "#22C55E", "#3B82F6", "#EF4444", "#F59E0B",
    "#A855F7", "#EC4899", "#14B8A6", "#F1F5F9",
)

/**
 * Picks the dot colour of one plant type. The current colour (green when none is stored) is
 * marked; picking a colour reports its hex and closes the dialog.
 */
@Composable
fun ColorPickerDialog(
    plantTypeName: String,
    initialColorHex: String?,
    onColorSelected: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // A stored hex that is not in the list marks no swatch, since no entry will match it.
    val current = initialColorHex ?: PresetColors.first()
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Отмена") }
        },
        title = { Text("Цвет: $plantTypeName") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // chunked(4) splits the eight colours into two rows of four; a ninth colour would
                // start a third row holding a single swatch.
                PresetColors.chunked(4).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Matching ignores case, so a stored "#22c55e" still marks the "#22C55E"
                        // swatch.
                        row.forEach { hex ->
                            val selected = hex.equals(current, ignoreCase = true)
                            Box(
                                modifier = Modifier
                                    .size(44.dp)
                                    .clip(CircleShape)
                                    .background(Color(AndroidColor.parseColor(hex)))
                                    .border(if (selected) 3.dp else 1.dp, Color.White, CircleShape)
                                    .clickable {
                                        // The colour is reported before onDismiss, so the caller
                                        // can store it before the dialog leaves the composition.
                                        onColorSelected(hex)
                                        onDismiss()
                                    }
                                    .semantics { contentDescription = hex },
                                contentAlignment = Alignment.Center
                            ) {
                                if (selected) Text("✓", color = Color.Black)
                            }
                        }
                    }
                }
            }
        },
        containerColor = Color(0xFF1E293B)
    )
}
