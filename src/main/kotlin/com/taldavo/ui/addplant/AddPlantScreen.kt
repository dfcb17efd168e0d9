/*
 * Builds the form screen for adding a plant: location, plant type, planting year, further input
 * fields, an optional camera photo and a save button. Form values and dialog flags live in
 * remembered MutableState holders, and several holders are passed whole to card composables so
 * those cards read and write the same state this function uses. Two view models supply flows
 * collected as Compose state: AddPlantViewModel for save status, type suggestions, newly created
 * types and errors, and GpsViewModel for coordinates. Save is enabled only once a latitude and a
 * type id exist and no save is running; when the view model reports success, the screen resets
 * that flag and calls onSaved. Type, new type, year and map dialogs are drawn above the Scaffold
 * whenever their flags are set, and the helpers at the end give shared card, title and button
 * styling.
 */
package com.taldavo.ui.addplant

import android.Manifest
import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import androidx.hilt.navigation.compose.hiltViewModel
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.rememberMultiplePermissionsState
import com.taldavo.ui.components.AppTextField
import java.io.File
import java.util.Calendar

/**
 * Green, BorderColor and the two text colours are public so other files can use them, while the
 * page and card backgrounds stay private to this file.
 */
val Green = Color(0xFF22C55E)
private val BgPage = Color(0xFF0F172A)
private val BgCard = Color(0xFF1E293B)
val BorderColor = Color(0xFF334155)
val TextPrimary = Color(0xFFF1F5F9)
val TextSecondary = Color(0xFF94A3B8)

/**
 * The opt-ins cover the Accompanist permission state and the Material 3 TopAppBar used below.
 */
@OptIn(ExperimentalPermissionsApi::class, ExperimentalMaterial3Api::class)
@Composable
fun AddPlantScreen(
    onSaved: () -> Unit,
    viewModel: AddPlantViewModel = hiltViewModel(),
    gpsViewModel: GpsViewModel = hiltViewModel()
) {
    // Each collectAsState subscribes to a view model flow and recomposes this screen on every new
    // emission.
    val uiState by viewModel.uiState.collectAsState()
    // The State object itself is kept so it can be handed to GpsFormCardContent, which then reads
    // the latest coordinates on its own; the delegate below is only for the save button here.
    val gpsStateHolder = gpsViewModel.gpsState.collectAsState()
    val gpsState by gpsStateHolder
    val overlayState by viewModel.overlayState.collectAsState()
    val context = LocalContext.current

    // Holder objects are created for values that card composables must share, and the delegated
    // vars read and write the same holders. Plain remember keeps them across recompositions but
    // not across activity recreation, unlike the saveable photo file.
    val selectedTypeIdState = remember { mutableStateOf<Int?>(null) }
    var selectedTypeId by selectedTypeIdState
    val selectedTypeNameState = remember { mutableStateOf("") }
    var selectedTypeName by selectedTypeNameState
    val selectedYearState = remember { mutableStateOf<Int?>(null) }
    var selectedYear by selectedYearState
    val nurseryState = remember { mutableStateOf("") }
    // A non-null photoUri means a shot succeeded; photoPath is the value sent to savePlant.
    var photoUri by remember { mutableStateOf<Uri?>(null) }
    var photoPath by remember { mutableStateOf<String?>(null) }
    val showTypeDialogState = remember { mutableStateOf(false) }
    var showTypeDialog by showTypeDialogState
    var typeSearch by remember { mutableStateOf("") }
    var showNewTypeDialog by remember { mutableStateOf(false) }
    var newTypeName by remember { mutableStateOf("") }
    val showNurseryDropdownState = remember { mutableStateOf(false) }
    val nurserySearchState = remember { mutableStateOf("") }
    val showYearPickerState = remember { mutableStateOf(false) }
    var showYearPicker by showYearPickerState
    val showMapPickerState = remember { mutableStateOf(false) }
    var showMapPicker by showMapPickerState

    // The effect is keyed on saved, so it runs again whenever the flag changes. resetSaved comes
    // first: true triggers navigation, the flag returns to false, and that rerun does nothing.
    LaunchedEffect(uiState.saved) {
        if (uiState.saved) {
            viewModel.resetSaved()
            onSaved()
        }
    }

    // A newly created type becomes the current selection. Clearing it to null changes the key, so
    // a later creation that equals the previous value still triggers this effect.
    LaunchedEffect(uiState.createdType) {
        uiState.createdType?.let { newType ->
            selectedTypeId = newType.id
            selectedTypeName = newType.name
            viewModel.clearCreatedType()
        }
    }

    // Location and camera are requested together, and the photo button checks
    // allPermissionsGranted, so taking a photo needs both permissions. The same state is also
    // passed to the GPS card.
    val permissionsState = rememberMultiplePermissionsState(
        permissions = listOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA
        )
    )

    // One file and its content URI are made once per composition and reused for every shot, so
    // retaking overwrites the same file. The file is saveable, so a camera result that comes back
    // to a recreated activity still points at the file the camera wrote.
    val tempPhotoFile = rememberSaveable { createTempPhotoFile(context) }
    // The authority is the package name plus ".fileprovider"; FileProvider.getUriForFile throws
    // IllegalArgumentException unless a provider with that authority exposes the file's directory.
    // Without a key, the URI is computed once and stays tied to tempPhotoFile.
    val tempPhotoUri = remember {
        FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            tempPhotoFile
        )
    }

    // TakePicture writes the full image into the given URI and reports only a Boolean. On cancel
    // or failure the earlier photo, if any, is kept.
    val takePictureLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { success ->
        if (success) {
            // Because the same file is reused, a retake replaces the image at the same path, so
            // photoPath keeps the same string.
            photoUri = tempPhotoUri
            photoPath = tempPhotoFile.absolutePath
        }
    }

    // Chosen coordinates go straight to the GPS view model; this screen clears its flag only in
    // onDismiss.
    if (showMapPicker) {
        MapPickerDialog(
            onCoordinatesSelected = { lat, lng ->
                gpsViewModel.setManualLocation(lat, lng)
            },
            onDismiss = { showMapPicker = false },
            overlayState = overlayState
        )
    }

    // Picking a year both stores it and closes the dialog, while dismissing leaves the earlier
    // year unchanged.
    if (showYearPicker) {
        YearPickerDialog(
            currentYear = selectedYear,
            onYearSelected = { year ->
                selectedYear = year
                showYearPicker = false
            },
            onDismiss = { showYearPicker = false }
        )
    }

    // Every exit clears the query and the suggestions so that an old list is not shown when the
    // dialog reopens.
    val closeTypeDialog = { showTypeDialog = false; typeSearch = ""; viewModel.clearPlantTypeSuggestions() }
    // Each keystroke updates the query and asks the view model for suggestions, which come back
    // through uiState.plantTypeSuggestions.
    if (showTypeDialog) {
        AlertDialog(
            onDismissRequest = closeTypeDialog,
            confirmButton = {
                TextButton(onClick = closeTypeDialog) {
                    Text("Отмена")
                }
            },
            title = { Text("Тип растения") },
            text = {
                Column {
                    AppTextField(
                        value = typeSearch,
                        onValueChange = {
                            typeSearch = it
                            viewModel.searchPlantTypes(it)
                        },
                        placeholder = "Первые буквы названия..."
                    )
                    Spacer(Modifier.height(8.dp))
                    // A blank query shows a hint instead of the list, even if old suggestions are
                    // still held.
                    if (typeSearch.isBlank()) {
                        Text(
                            "Введите первые буквы названия...",
                            style = TextStyle(color = TextSecondary, fontSize = 14.sp),
                            modifier = Modifier.padding(vertical = 12.dp)
                        )
                    } else {
                        // The height cap keeps a long suggestion list scrollable inside the
                        // dialog.
                        LazyColumn(modifier = Modifier.heightIn(max = 280.dp)) {
                            items(uiState.plantTypeSuggestions) { type ->
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable {
                                            // Id and name are set together because the save call
                                            // sends both.
                                            selectedTypeId = type.id
                                            selectedTypeName = type.name
                                            closeTypeDialog()
                                        }
                                        .padding(12.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text(
                                        "🌿",
                                        modifier = Modifier.padding(end = 8.dp)
                                    )
                                    Text(
                                        type.name,
                                        style = TextStyle(
                                            color = TextPrimary,
                                            fontSize = 14.sp,
                                            fontWeight = if (selectedTypeId == type.id) FontWeight.Medium else FontWeight.Normal
                                        )
                                    )
                                    // The check mark and the medium weight above mark the row
                                    // whose id matches the current selection.
                                    if (selectedTypeId == type.id) {
                                        Spacer(Modifier.weight(1f))
                                        Text("✓")
                                    }
                                }
                            }
                            // With a non-blank query and no suggestions, one text item is shown in
                            // place of the rows.
                            if (uiState.plantTypeSuggestions.isEmpty()) {
                                item {
                                    Text(
                                        "Тип не найден",
                                        style = TextStyle(color = TextSecondary, fontSize = 14.sp),
                                        modifier = Modifier.padding(12.dp)
                                    )
                                }
                            }
                        }
                    }
                    // Opens the creation dialog prefilled with the current search text
                    TextButton(
                        onClick = {
                            showTypeDialog = false
                            newTypeName = typeSearch
                            typeSearch = ""
                            showNewTypeDialog = true
                            viewModel.clearPlantTypeSuggestions()
                        }
                    ) {
                        Text("Добавить новый тип")
                    }
                }
            },
            containerColor = BgCard
        )
    }

    // The create button is disabled for blank names, and the click handler checks again. The
    // dialog closes at once; the new type arrives later through uiState.createdType and the effect
    // above.
    if (showNewTypeDialog) {
        AlertDialog(
            onDismissRequest = { showNewTypeDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (newTypeName.isNotBlank()) {
                            viewModel.createPlantType(newTypeName)
                            showNewTypeDialog = false
                        }
                    },
                    enabled = newTypeName.isNotBlank()
                ) {
                    Text("Создать")
                }
            },
            dismissButton = {
                TextButton(onClick = { showNewTypeDialog = false }) {
                    Text("Отмена")
                }
            },
            title = { Text("Новый тип растения") },
            text = {
                AppTextField(
                    value = newTypeName,
                    onValueChange = { newTypeName = it },
                    label = "Название",
                    placeholder = "Например: Берёза повислая"
                )
            },
            containerColor = BgCard
        )
    }

    // The Scaffold padding goes first so the scrolling column starts below the top bar, and the
    // inner 16 dp then pads the scrolled content.
    Scaffold(
        containerColor = BgPage,
        topBar = {
            TopAppBar(
                title = { Text("Новое растение", color = TextPrimary) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = BgPage)
            )
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .padding(paddingValues)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // State holders, not plain values, are passed so the GPS card can open the map picker
            // and read coordinates itself.
            FormCard { GpsFormCardContent(gpsStateHolder, gpsViewModel, permissionsState, showMapPickerState) }

            // The type card gets the dialog flag holder so it can open the type search dialog
            // defined above.
            FormCard { TypeFieldContent(selectedTypeIdState, showTypeDialogState, selectedTypeNameState) }

            // YearFieldContent returns a lambda, which is invoked here with the card's ColumnScope
            // as its receiver.
            FormCard { YearFieldContent(showYearPickerState, selectedYearState)(this) }

            // The nursery holders are shared with the input fields; only nurseryState.value is
            // read back when saving.
            AddPlantFormInputFields(viewModel, uiState, nurserySearchState, showNurseryDropdownState, nurseryState)

            FormCard {
                SectionTitle("Фото")
                Spacer(Modifier.height(8.dp))
                // Removing clears only the URI and path; the file in the cache directory is left
                // in place.
                if (photoUri != null) {
                    Text(
                        "Фото добавлено",
                        style = TextStyle(color = TextSecondary, fontSize = 13.sp)
                    )
                    TextButton(onClick = { photoUri = null; photoPath = null }) {
                        Text("Удалить")
                    }
                }
                // Without both permissions a tap only starts the request, so the user has to tap
                // again after granting to open the camera.
                GreenButton(
                    text = if (photoUri == null) "Сделать фото" else "Переснять",
                    onClick = {
                        if (permissionsState.allPermissionsGranted) {
                            takePictureLauncher.launch(tempPhotoUri)
                        } else {
                            permissionsState.launchMultiplePermissionRequest()
                        }
                    }
                )
            }

            // The error box appears only while uiState.error is non-null.
            uiState.error?.let { err ->
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(Color(0xFF3F1515))
                        .padding(12.dp)
                ) {
                    Text(
                        err,
                        style = TextStyle(color = Color(0xFFEF4444), fontSize = 13.sp)
                    )
                }
            }

            // The !! operators depend on the enabled check: a click is only possible when
            // selectedTypeId and gpsState.lat are non-null. For example, year 2015 becomes
            // "2015-01-01", no year gives null, and a blank nursery is sent as null.
            GreenButton(
                text = "Сохранить",
                loading = uiState.isSaving,
                enabled = gpsState.lat != null && selectedTypeId != null && !uiState.isSaving,
                onClick = {
                    viewModel.savePlant(
                        plantTypeId = selectedTypeId!!,
                        plantTypeName = selectedTypeName,
                        lat = gpsState.lat!!,
                        lng = gpsState.lng!!,
                        // Only the year is chosen, stored as January 1st of that year
                        plantedAt = selectedYear?.let { "$it-01-01" },
                        nursery = nurseryState.value.ifBlank { null },
                        photoPath = photoPath
                    )
                }
            )

            Spacer(modifier = Modifier.height(16.dp))
        }
    }
}

@Composable
private fun YearPickerDialog(
    currentYear: Int?,
    onYearSelected: (Int) -> Unit,
    onDismiss: () -> Unit
) {
    // The list runs from the current calendar year down to 1900 inclusive, newest first, so for
    // year Y it holds Y − 1899 entries; it is built once while the dialog stays composed.
    val years = remember { (Calendar.getInstance().get(Calendar.YEAR) downTo 1900).toList() }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Отмена") }
        },
        title = { Text("Год посадки") },
        text = {
            LazyColumn(modifier = Modifier.height(300.dp)) {
                // The stored year is shown in green and semibold, and tapping any row passes that
                // year to the caller.
                items(years) { year ->
                    Text(
                        text = year.toString(),
                        style = TextStyle(
                            color = if (year == currentYear) Green else TextPrimary,
                            fontSize = 16.sp,
                            fontWeight = if (year == currentYear) FontWeight.SemiBold else FontWeight.Normal
                        ),
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onYearSelected(year) }
                            .padding(vertical = 10.dp)
                    )
                }
            }
        },
        containerColor = BgCard
    )
}

/**
 * Modifier order matters: clip comes before background so the fill takes the rounded shape, and
 * the padding after background acts as inner padding.
 */
@Composable
internal fun FormCard(content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(BgCard)
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = content
    )
}

@Composable
internal fun SectionTitle(text: String) {
    Text(
        text = text,
        style = TextStyle(
            color = TextPrimary,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold
        )
    )
}

/**
 * Loading only adds a spinner before the text and does not disable the button; callers pass
 * enabled themselves, as the save button does. When disabled, the container uses Green at 40%
 * alpha.
 */
@Composable
internal fun GreenButton(
    text: String,
    onClick: () -> Unit,
    loading: Boolean = false,
    enabled: Boolean = true
) {
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp),
        enabled = enabled,
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = Green,
            disabledContainerColor = Green.copy(alpha = 0.4f)
        )
    ) {
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = Color.White,
                strokeWidth = 2.dp
            )
            Spacer(Modifier.width(8.dp))
        }
        Text(
            text = text,
            style = TextStyle(
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold
            )
        )
    }
}

/**
 * Only the path is built here, and no file is created on disk; the camera creates or writes it
 * through the content URI. mkdirs returns false when the directory already exists, and that result
 * is not checked. The millisecond timestamp keeps names distinct between calls.
 */
private fun createTempPhotoFile(context: Context): File {
    val dir = File(context.cacheDir, "photos")
    dir.mkdirs()
    return File(dir, "photo_${System.currentTimeMillis()}.jpg")
}
