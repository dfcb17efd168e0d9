/*
 * Renders the app's main screen, which shows saved plants either as a list or as dots on an
 * osmdroid map, with a top bar for syncing and for downloading offline map tiles. MainScreen
 * collects MainViewModel's flows into Compose state and passes plain values down to the private
 * composables. Tapping a map dot stores that plant, which opens ColorPickerDialog. A chosen colour
 * goes to setTypeColor, and when plantTypeColors emits the new map, the map redraws its markers.
 * Tile downloads run as WorkManager unique work, and TopBarActions follows its progress by
 * observing the work by name.
 */
package com.taldavo.ui.main

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color as AndroidColor
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.taldavo.data.db.entities.PendingPlant
import com.taldavo.map.TilePrefetchWorker
import com.taldavo.map.TilePrefetcher
import com.taldavo.ui.components.ColorPickerDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.GroundOverlay
import org.osmdroid.views.overlay.Marker

/**
 * Starting centre of the map, applied once when the MapView is created at zoom 15.
 */
private const val PARK_LAT = 45.045076
private const val PARK_LNG = 39.035368

private val Green   = Color(0xFF22C55E)
private val TextPrimary   = Color(0xFFF1F5F9)
private val TextSecondary = Color(0xFF94A3B8)
private val BgPage        = Color(0xFF0F172A)
private val BgCard        = Color(0xFF1E293B)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScreen(
    onAddPlant: () -> Unit,
    viewModel: MainViewModel = hiltViewModel()
) {
    // Flow-backed values are given an initial empty list or zero here, so the screen renders
    // before the first emission; the other flows need no initial value.
    val plants by viewModel.plants.collectAsState(emptyList())
    val unsyncedCount by viewModel.unsyncedCount.collectAsState(0)
    val isSyncing by viewModel.isSyncing.collectAsState()
    val syncError by viewModel.syncError.collectAsState()
    val plantTypeColors by viewModel.plantTypeColors.collectAsState()
    val overlayState by viewModel.overlayState.collectAsState()
    val overlayLoading by viewModel.overlayLoading.collectAsState()

    // Plain remember, so the tab resets to the list whenever this composable leaves the
    // composition.
    var activeTab by remember { mutableStateOf(MainTab.LIST) }
    // Set by a map marker tap and cleared only by the dialog's onDismiss; while it is non-null the
    // colour dialog is shown.
    var selectedPlantForColor by remember { mutableStateOf<PendingPlant?>(null) }

    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                actions = {
                    TopBarActions(
                        scope = scope,
                        context = context,
                        viewModel = viewModel,
                        unsyncedCount = unsyncedCount,
                        isSyncing = isSyncing
                    )
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = BgCard)
            )
        },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                onClick = onAddPlant,
                containerColor = Green,
                text = {},
                icon = { Icon(Icons.Default.Add, contentDescription = "Добавить растение", tint = Color.White) }
            )
        },
        containerColor = BgPage
    ) { padding ->
        Column(modifier = Modifier.padding(padding)) {
            // Tab bar
            Row(
                modifier = Modifier.fillMaxWidth().background(BgCard)
            ) {
                // The tab buttons follow the declaration order of MainTab's entries, and each
                // button takes an equal share of the width.
                MainTab.entries.forEach { tab ->
                    val isActive = tab == activeTab
                    val label = when (tab) {
                        MainTab.LIST -> "Список"
                        MainTab.MAP -> "Карта"
                    }
                    TextButton(
                        onClick = { activeTab = tab },
                        modifier = Modifier
                            .weight(1f)
                            .then(
                                if (isActive) {
                                    // Draws a 2dp underline along the bottom edge of the active
                                    // tab only, so the tab's layout size stays the same.
                                    Modifier.drawBehind {
                                        drawLine(
                                            color = Green,
                                            start = Offset(0f, size.height),
                                            end = Offset(size.width, size.height),
                                            strokeWidth = 2.dp.toPx()
                                        )
                                    }
                                } else Modifier
                            )
                    ) {
                        TabButtonLabel(label, isActive)
                    }
                }
            }

            // The error banner appears only while the view model reports a sync error and sits
            // between the tabs and the content.
            syncError?.let { err ->
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color(0xFF3F1515))
                        .padding(12.dp)
                ) {
                    Text("Ошибка синха: $err", style = TextStyle(color = Color(0xFFEF4444), fontSize = 13.sp))
                }
            }

            // Only the active tab is composed, so switching to the list removes PlantsMapView and
            // triggers its onDispose, which detaches the MapView.
            when (activeTab) {
                MainTab.LIST -> PlantListContent(plants)
                MainTab.MAP -> {
                    // osmdroid draws whole tiles past its edges; the clip keeps them off the tab row.
                    Box(modifier = Modifier.fillMaxSize().clipToBounds()) {
                        PlantsMapView(
                            plants = plants,
                            colors = plantTypeColors,
                            overlayState = overlayState,
                            onMarkerTapped = { plant -> selectedPlantForColor = plant },
                            modifier = Modifier.fillMaxSize()
                        )
                        // The loading pill is drawn over the map's bottom centre, so the map stays
                        // usable while the overlay loads.
                        if (overlayLoading) {
                            Row(
                                modifier = Modifier
                                    .align(Alignment.BottomCenter)
                                    .padding(bottom = 16.dp)
                                    .clip(RoundedCornerShape(20.dp))
                                    .background(Color(0xCC1E293B))
                                    .padding(horizontal = 16.dp, vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(16.dp),
                                    color = Green,
                                    strokeWidth = 2.dp
                                )
                                Text("Загрузка подложки...", style = TextStyle(color = TextPrimary, fontSize = 13.sp))
                            }
                        }
                    }
                }
            }
        }
    }

    // The delegated state is copied to a local because Kotlin cannot smart-cast a delegated
    // property to non-null.
    val plant = selectedPlantForColor
    if (plant != null) {
        ColorPickerDialog(
            plantTypeName = plant.plantTypeName,
            initialColorHex = plantTypeColors[plant.plantTypeId],
            onColorSelected = { hex ->
                viewModel.setTypeColor(plant.plantTypeId, hex)
            },
            onDismiss = { selectedPlantForColor = null }
        )
    }
}

/**
 * The unsynced count with the sync action, and the cached tile count with the offline-map
 * download; each shows a spinner while it runs.
 */
@Composable
private fun TopBarActions(
    scope: CoroutineScope,
    context: Context,
    viewModel: MainViewModel,
    unsyncedCount: Int,
    isSyncing: Boolean
) {
    // Remembered so that recompositions reuse one WorkManager lookup.
    val workManager = remember { WorkManager.getInstance(context) }
    // The flow is remembered so it is not rebuilt on every recomposition; it emits the info list
    // for the unique prefetch work name.
    val prefetchInfos by remember { workManager.getWorkInfosForUniqueWorkFlow(TilePrefetchWorker.WORK_NAME) }
        .collectAsState(emptyList())
    // Non-null only while the first work info is not in a finished state. Once the work has
    // succeeded, failed or been cancelled, prefetch becomes null and the bar goes back to the
    // cached count and the download button.
    val prefetch = prefetchInfos.firstOrNull()?.takeUnless { it.state.isFinished }
    var cachedTiles by remember { mutableStateOf(0) }

    // Counted when the bar appears and again whenever a download starts or ends.
    LaunchedEffect(prefetch == null) {
        // The count comes from TilePrefetcher and is computed on the IO dispatcher, so it stays
        // off the main thread.
        cachedTiles = withContext(Dispatchers.IO) { TilePrefetcher.cachedTileCount(context) }
    }

    val countStyle = TextStyle(color = TextSecondary, fontSize = 13.sp)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Не отправлено: $unsyncedCount", style = countStyle)
        // While a sync runs, the spinner replaces the sync button, so it cannot be tapped again
        // until isSyncing turns false.
        if (isSyncing) {
            CircularProgressIndicator(modifier = Modifier.padding(12.dp).size(24.dp), color = Green, strokeWidth = 2.dp)
        } else {
            IconButton(onClick = { viewModel.syncNow() }) {
                Icon(Icons.Default.Sync, contentDescription = "Синхронизировать", tint = Green)
            }
        }
        if (prefetch != null) {
            // Both values default to 0, so the label reads "0/0" until the worker first publishes
            // progress.
            val done = prefetch.progress.getInt(TilePrefetchWorker.KEY_DONE, 0)
            val total = prefetch.progress.getInt(TilePrefetchWorker.KEY_TOTAL, 0)
            Text("Тайлы: $done/$total", style = countStyle)
            CircularProgressIndicator(modifier = Modifier.padding(12.dp).size(24.dp), color = Green, strokeWidth = 2.dp)
        } else {
            Text("Тайлы: $cachedTiles", style = countStyle)
            // With KEEP, enqueuing under a name whose work is still unfinished is ignored. The
            // button is shown only when no unfinished work was observed.
            IconButton(onClick = {
                workManager.enqueueUniqueWork(
                    TilePrefetchWorker.WORK_NAME,
                    ExistingWorkPolicy.KEEP,
                    OneTimeWorkRequestBuilder<TilePrefetchWorker>().build()
                )
            }) {
                Icon(Icons.Default.Download, contentDescription = "Скачать карту", tint = Green)
            }
        }
    }
}

/**
 * Styles a tab label green and semibold when it is the active tab, and grey and normal otherwise.
 */
@Composable
private fun TabButtonLabel(label: String, isActive: Boolean) {
    Text(
        label,
        style = TextStyle(
            color = if (isActive) Green else TextSecondary,
            fontSize = 15.sp,
            fontWeight = if (isActive) FontWeight.SemiBold else FontWeight.Normal
        )
    )
}

/**
 * One saved plant: its type, coordinates, year and nursery when set, and whether it was sent,
 * is waiting, or failed with its error.
 */
@Composable
private fun PlantListItem(plant: PendingPlant) {
    val secondary = TextStyle(color = TextSecondary, fontSize = 13.sp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(BgCard)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Text(plant.plantTypeName, style = TextStyle(color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold))
        // Coordinates are shown with six decimal places, for example 45.045076, 39.035368.
        Text("%.6f, %.6f".format(plant.lat, plant.lng), style = secondary)
        // Shows only the first four characters of plantedAt, so "2021-04-15" displays as 2021; a
        // shorter string is shown whole.
        plant.plantedAt?.let { Text("Год посадки: ${it.take(4)}", style = secondary) }
        plant.nursery?.let { Text("Питомник: $it", style = secondary) }
        // Checked in order: a synced plant shows as sent even if syncError is set, the error shows
        // only for unsynced plants, and everything else shows as waiting.
        val (status, color) = when {
            plant.synced -> "Отправлено" to Green
            plant.syncError != null -> "Не отправлено: ${plant.syncError}" to Color(0xFFEF4444)
            else -> "Ожидает отправки" to TextSecondary
        }
        Text(status, style = TextStyle(color = color, fontSize = 12.sp))
    }
}

/**
 * Shows a centred empty-state message when there are no plants, otherwise a padded scrolling list
 * of PlantListItem cards.
 */
@Composable
private fun PlantListContent(plants: List<PendingPlant>) {
    if (plants.isEmpty()) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("🌱", fontSize = 48.sp)
                Spacer(modifier = Modifier.height(8.dp))
                Text("Нет добавленных растений", style = TextStyle(color = TextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Medium))
                Spacer(modifier = Modifier.height(4.dp))
                Text("Нажмите + чтобы добавить первое", style = TextStyle(color = TextSecondary, fontSize = 13.sp))
            }
        }
    } else {
        LazyColumn(
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // No key is given, so rows are identified by position in the list.
            items(plants) { plant ->
                PlantListItem(plant)
            }
        }
    }
}

/**
 * Wraps an osmdroid MapView. It is created once by factory, while update rebuilds the ground
 * overlay and the plant markers from the current arguments each time it runs.
 */
@Composable
private fun PlantsMapView(
    plants: List<PendingPlant>,
    colors: Map<Int, String>,
    overlayState: OverlayState?,
    onMarkerTapped: (PendingPlant) -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Holds the MapView created in factory so the dispose callback can reach it.
    val mapViewRef = remember { mutableStateOf<org.osmdroid.views.MapView?>(null) }

    // Keyed on Unit, so onDispose runs once, when PlantsMapView leaves the composition, for
    // example when the list tab is selected.
    DisposableEffect(Unit) {
        onDispose {
            mapViewRef.value?.onDetach()
        }
    }

    AndroidView(
        factory = { ctx ->
            Configuration.getInstance().apply {
                // osmdroid's Configuration is global and is set before the MapView is built. The
                // tile cache points at the directory from TilePrefetcher.tileCacheDir, with that
                // directory's parent as the base path.
                userAgentValue = ctx.packageName
                osmdroidBasePath = TilePrefetcher.tileCacheDir(ctx).parentFile
                osmdroidTileCache = TilePrefetcher.tileCacheDir(ctx)
            }

            MapView(ctx).apply {
                setTileSource(TileSourceFactory.MAPNIK)
                setMultiTouchControls(true)
                setTilesScaledToDpi(true)
                // Zoom is limited to 2 through 19.
                minZoomLevel = 2.0
                maxZoomLevel = 19.0
                controller.setZoom(15.0)
                controller.setCenter(GeoPoint(PARK_LAT, PARK_LNG))
                mapViewRef.value = this
            }
        },
        modifier = modifier,
        update = { mapView ->
            mapView.onResume()

            mapView.overlays.removeIf { it is Marker || it is GroundOverlay }

            if (overlayState != null) {
                // Builds the four corners from the centre and the size in degrees. For example,
                // centre (45.0, 39.0), width 0.01 and height 0.006 give top-left (45.003, 38.995)
                // and bottom-right (44.997, 39.005).
                val config = overlayState.config
                val halfW = config.widthDeg / 2.0
                val halfH = config.heightDeg / 2.0
                val topLeft = GeoPoint(config.centerLat + halfH, config.centerLng - halfW)
                val topRight = GeoPoint(config.centerLat + halfH, config.centerLng + halfW)
                val bottomRight = GeoPoint(config.centerLat - halfH, config.centerLng + halfW)
                val bottomLeft = GeoPoint(config.centerLat - halfH, config.centerLng - halfW)

                val groundOverlay = GroundOverlay().apply {
                    image = overlayState.bitmap
                    setPosition(topLeft, topRight, bottomRight, bottomLeft)
                    bearing = config.rotation
                    // Opacity is turned into transparency, so an opacity of 0.7 becomes a
                    // transparency of 0.3.
                    transparency = 1f - config.opacity
                }
                // Inserted at index 0 so the image is drawn beneath every marker added after it.
                mapView.overlays.add(0, groundOverlay)
            }

            for (plant in plants) {
                // A type with no stored colour falls back to the same value as Green.
                val hex = colors[plant.plantTypeId] ?: "#22C55E"
                // A fresh bitmap is drawn for every marker on every update run.
                val drawable = createColoredDotDrawable(mapView.context, hex)
                val marker = Marker(mapView).apply {
                    position = GeoPoint(plant.lat, plant.lng)
                    // Anchoring at the centre puts the middle of the dot on the plant's
                    // coordinates rather than its corner.
                    setAnchor(0.5f, 0.5f)
                    icon = drawable
                    title = null
                    // Returning true marks the tap as handled by this listener; the listener
                    // passes the captured plant to onMarkerTapped.
                    setOnMarkerClickListener { _, _ ->
                        onMarkerTapped(plant)
                        true
                    }
                }
                mapView.overlays.add(marker)
            }

            mapView.invalidate()
        }
    )
}

/**
 * Draws a 24dp filled circle in the given colour with a white ring, for use as a map marker icon.
 */
private fun createColoredDotDrawable(context: Context, colorHex: String): Drawable {
    val density = context.resources.displayMetrics.density
    // On a density of 2.0 this is 48px.
    val sizePx = (24 * density).toInt()
    val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)

    // Android's parseColor throws IllegalArgumentException on strings it cannot parse; any
    // exception here falls back to the default green.
    val color = try {
        AndroidColor.parseColor(colorHex)
    } catch (_: Exception) {
        AndroidColor.parseColor("#22C55E")
    }

    val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        style = Paint.Style.FILL
    }
    val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = AndroidColor.WHITE
        style = Paint.Style.STROKE
        // The ring is 12% of the size, so 5.76px at 48px.
        strokeWidth = sizePx * 0.12f
    }

    // The radius is pulled in by 8% of the size so the stroke, centred on the radius, stays inside
    // the bitmap. At 48px the radius is 20.16 and the ring's outer edge reaches 20.16 + 2.88 =
    // 23.04, within the 24px half-width.
    val radius = sizePx / 2f - sizePx * 0.08f
    canvas.drawCircle(sizePx / 2f, sizePx / 2f, radius, fillPaint)
    // The stroke is drawn after the fill so the white ring sits on top of the coloured edge.
    canvas.drawCircle(sizePx / 2f, sizePx / 2f, radius, strokePaint)

    return BitmapDrawable(context.resources, bitmap)
}
