/*
 * Renders the body of the GPS card inside a column, switching on whether the shared GpsState holds
 * a latitude. With a position, it shows the coordinates, their accuracy and a clear button.
 * Without one, it offers a device fix or a map pick, plus any stored error. Control leaves through
 * three paths: the view model's clearLocation and requestLocation, the Accompanist permission
 * request, and the caller-owned showMapPicker flag. Reading gpsState.value during composition
 * makes each state change recompose the card.
 */
package com.taldavo.ui.addplant

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Map
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.MultiplePermissionsState

// ═══════════════ GPS card content ═══════════════

@OptIn(ExperimentalPermissionsApi::class)
@Composable
internal fun ColumnScope.GpsFormCardContent(
    gpsState: State<GpsState>,
    gpsViewModel: GpsViewModel,
    permissionsState: MultiplePermissionsState,
    showMapPicker: MutableState<Boolean>
) {
    SectionTitle("📍 Координаты GPS")
    Spacer(Modifier.height(10.dp))

    // The branch is chosen on lat alone; lng is read only inside it.
    if (gpsState.value.lat != null) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.LocationOn, contentDescription = null, modifier = Modifier.size(20.dp), tint = Green)
            Spacer(Modifier.width(8.dp))
            Column(modifier = Modifier.weight(1f)) {
                // Each value is rounded to six decimals, e.g. 55.7558261 is shown as 55.755826.
                Text("%.6f, %.6f".format(gpsState.value.lat, gpsState.value.lng),
                    style = TextStyle(color = TextPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium))
                // A null accuracy selects the map-pick label instead of a figure.
                val accuracy = gpsState.value.accuracy
                // toInt truncates, so 9.8 shows ±9 m in green while 10.0 shows ±10 m in red.
                Text(
                    if (accuracy != null) "Точность: ±${accuracy.toInt()} м" else "Выбрано на карте",
                    style = TextStyle(color = if (accuracy != null && accuracy >= 10f) Color(0xFFEF4444) else Green, fontSize = 12.sp)
                )
            }
            // Keying remember on the view model reuses one lambda across recompositions until a
            // different view model instance is passed.
            IconButton(onClick = remember(gpsViewModel) { { gpsViewModel.clearLocation() } }) {
                Icon(Icons.Default.Close, contentDescription = "Очистить", modifier = Modifier.size(18.dp), tint = TextSecondary)
            }
        }
    } else {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            GreenButton(
                text = if (gpsState.value.isLoading) "Получение..." else "Получить GPS координаты",
                onClick = remember(permissionsState, gpsViewModel) { {
                    // A tap without every permission granted only launches the permission request;
                    // this lambda does not fetch a location afterwards.
                    if (permissionsState.allPermissionsGranted) gpsViewModel.requestLocation()
                    else permissionsState.launchMultiplePermissionRequest()
                } },
                loading = gpsState.value.isLoading
            )
            // The unkeyed remember keeps this lambda bound to the showMapPicker instance passed on
            // first composition.
            OutlinedButton(
                onClick = remember { { showMapPicker.value = true } },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                border = BorderStroke(1.5.dp, Green)
            ) {
                Icon(Icons.Default.Map, contentDescription = null, modifier = Modifier.size(18.dp), tint = Green)
                Spacer(Modifier.width(8.dp))
                Text("Выбрать на карте", color = Green)
            }
        }
        // The error text appears only in the no-location branch, so it is hidden while coordinates
        // are shown.
        gpsState.value.error?.let {
            Text(it, style = TextStyle(color = Color(0xFFEF4444), fontSize = 12.sp))
        }
    }
}
