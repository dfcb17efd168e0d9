/*
 * Shows a full-screen dialog with an osmdroid map where the user double-taps to pick a point; the
 * chosen latitude and longitude go to onCoordinatesSelected, and then the dialog dismisses itself.
 * The AndroidView factory builds the MapView once, adding a location overlay, a double-tap marker
 * and a pass-through touch overlay. The update block re-adds the optional park image as a ground
 * overlay. Remembered refs let the dispose effect and the recenter button reach the map and the
 * location overlay that the factory created. Compose overlays on top of the map show a hint, a
 * recenter button, an offline badge and a close button.
 */
package com.taldavo.ui.addplant

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.view.GestureDetector
import android.view.MotionEvent

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.taldavo.map.TilePrefetcher
import com.taldavo.ui.main.OverlayState

import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Overlay
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay

@Composable
fun MapPickerDialog(
    onCoordinatesSelected: (lat: Double, lng: Double) -> Unit,
    onDismiss: () -> Unit,
    overlayState: OverlayState? = null
) {
    val selectedPoint = remember { mutableStateOf<GeoPoint?>(null) }
    // A main-looper handler shared by the first-fix callback and the double-tap delay, so map
    // changes and callbacks run on the UI thread.
    val mainHandler = remember { Handler(Looper.getMainLooper()) }
    // Filled in by the factory and read by onDispose, update and the recenter button; each reader
    // does nothing while the value is still null.
    val locationOverlayRef = remember { mutableStateOf<MyLocationNewOverlay?>(null) }
    val mapViewRef = remember { mutableStateOf<MapView?>(null) }

    // When the dialog leaves composition, location updates stop and the map pauses; update turns
    // both back on whenever it runs.
    DisposableEffect(Unit) {
        onDispose {
            locationOverlayRef.value?.disableMyLocation()
            mapViewRef.value?.onPause()
        }
    }

    val context = LocalContext.current
    // Checked only once, on first composition, and not updated if connectivity changes while the
    // dialog is open; no active network (caps == null) counts as offline.
    val isOffline = remember {
        val cm = context.getSystemService(android.net.ConnectivityManager::class.java)
        val caps = cm?.getNetworkCapabilities(cm.activeNetwork)
        caps == null || !caps.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(dismissOnBackPress = true, dismissOnClickOutside = false, usePlatformDefaultWidth = false)
    ) {
        Box(modifier = Modifier.fillMaxSize().background(Color(0xFF0F172A))) {
            // Keyed on the handler and both callbacks, so the factory lambda is rebuilt only if
            // one of those changes.
            AndroidView(
                factory = remember(mainHandler, onCoordinatesSelected, onDismiss) {
                    { ctx: Context ->
                        Configuration.getInstance().userAgentValue = ctx.packageName
                        // Set before the MapView is built, so its tile provider reads from and
                        // writes to the TilePrefetcher cache directory.
                        Configuration.getInstance().osmdroidBasePath = TilePrefetcher.tileCacheDir(ctx).parentFile
                        Configuration.getInstance().osmdroidTileCache = TilePrefetcher.tileCacheDir(ctx)
                        val mapView = MapView(ctx).apply {
                            setTileSource(TileSourceFactory.MAPNIK)
                            setMultiTouchControls(true)
                            setTilesScaledToDpi(true)
                            // Zoom is limited to the range 2 to MAX_ZOOM; the start view is
                            // DEFAULT_ZOOM at the PARK coordinates.
                            minZoomLevel = 2.0
                            maxZoomLevel = MAX_ZOOM
                            controller.setZoom(DEFAULT_ZOOM)
                            controller.setCenter(GeoPoint(PARK_LAT, PARK_LNG))
                        }
                        mapViewRef.value = mapView
                        // Location updates begin immediately; onDispose later stops them through
                        // locationOverlayRef.
                        val locationProvider = GpsMyLocationProvider(ctx)
                        val locationOverlay = MyLocationNewOverlay(locationProvider, mapView).apply {
                            enableMyLocation()
                            // The first-fix callback may arrive off the main thread, so the pan
                            // and zoom to the user's position (zoom 17 + 2 = 19) are posted to
                            // mainHandler.
                            runOnFirstFix {
                                myLocation?.let { point ->
                                    mainHandler.post {
                                        mapView.controller.animateTo(point)
                                        mapView.controller.setZoom(DEFAULT_ZOOM + 2)
                                    }
                                }
                            }
                        }
                        locationOverlayRef.value = locationOverlay
                        mapView.overlays.add(locationOverlay)

                        // Captured by the gesture listener, so at most one picked marker is on the
                        // map at a time.
                        var currentMarker: Marker? = null
                        val gestureDetector = GestureDetector(ctx, object : GestureDetector.SimpleOnGestureListener() {
                            override fun onDoubleTap(e: MotionEvent): Boolean {
                                val projection = mapView.projection
                                // Converts the tap from view pixels to map coordinates using the
                                // current projection.
                                val point = projection.fromPixels(e.x.toInt(), e.y.toInt()) as GeoPoint
                                // A second double-tap before the dialog closes removes the old dot
                                // before adding the new one.
                                currentMarker?.let { mapView.overlays.remove(it) }
                                currentMarker = Marker(mapView).apply {
                                    position = point
                                    setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                                    icon = createDotDrawable(ctx)
                                    title = null
                                }
                                mapView.overlays.add(currentMarker!!)
                                mapView.invalidate()
                                // Waits 200 ms after invalidate so the new dot has time to draw,
                                // then reports the point and closes the dialog.
                                mainHandler.postDelayed({
                                    onCoordinatesSelected(point.latitude, point.longitude)
                                    onDismiss()
                                }, 200)
                                return true
                            }
                        })

                        // Feeds touches to the gesture detector without consuming them, so panning still works
                        val touchOverlay = object : Overlay() {
                            override fun onTouchEvent(e: MotionEvent, mv: MapView): Boolean {
                                gestureDetector.onTouchEvent(e)
                                return false
                            }
                        }
                        // Put at index 0 so it sits below every other overlay in the list.
                        mapView.overlays.add(0, touchOverlay)
                        mapView
                    }
                },
                modifier = Modifier.fillMaxSize(),
                update = remember(overlayState) { { mapView: MapView ->
                    mapView.onResume()
                    // Runs on every update pass, so location tracking also resumes after onDispose
                    // or other recompositions.
                    locationOverlayRef.value?.enableMyLocation()
                    // Replace any previously added park overlay image
                    mapView.overlays.removeIf { it is org.osmdroid.views.overlay.GroundOverlay }
                    // Removing the old image first keeps no more than one ground overlay, even
                    // when overlayState changes several times.
                    if (overlayState != null) {
                        val cfg = overlayState.config
                        // Half-sizes in degrees; for example, widthDeg 0.004 gives halfW 0.002, so
                        // the image spans centerLng ± 0.002.
                        val halfW = cfg.widthDeg / 2.0
                        val halfH = cfg.heightDeg / 2.0
                        val groundOverlay = org.osmdroid.views.overlay.GroundOverlay().apply {
                            setImage(overlayState.bitmap)
                            // The corners go in clockwise order from the top-left: north-west,
                            // north-east, south-east, south-west.
                            setPosition(
                                GeoPoint(cfg.centerLat + halfH, cfg.centerLng - halfW),
                                GeoPoint(cfg.centerLat + halfH, cfg.centerLng + halfW),
                                GeoPoint(cfg.centerLat - halfH, cfg.centerLng + halfW),
                                GeoPoint(cfg.centerLat - halfH, cfg.centerLng - halfW)
                            )
                            setBearing(cfg.rotation)
                            // osmdroid takes transparency, the opposite of opacity; opacity 0.7
                            // becomes transparency 0.3.
                            setTransparency(1f - cfg.opacity)
                        }
                        // Index 1 places the image right after the touch overlay, so the location
                        // overlay and any marker added later are drawn above it.
                        mapView.overlays.add(1, groundOverlay)
                    }
                    mapView.invalidate()
                } }
            )

            Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 16.dp)
                    .background(Color(0xCC000000), RoundedCornerShape(20.dp))
                    .padding(horizontal = 16.dp, vertical = 8.dp)
            ) {
                Text("Дважды нажмите чтобы выбрать место", style = TextStyle(color = Color.White, fontSize = 14.sp))
            }

            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 16.dp, bottom = 80.dp)
                    .size(48.dp)
                    .background(Color(0xCC1E293B), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // Remembered once and reads the refs only when clicked; if no location fix exists
                // yet, myLocation is null and the click does nothing.
                val recenter: () -> Unit = remember { {
                    locationOverlayRef.value?.myLocation?.let { point ->
                        mapViewRef.value?.controller?.animateTo(point)
                        mapViewRef.value?.controller?.setZoom(DEFAULT_ZOOM + 2)
                    }
                } }
                IconButton(onClick = recenter, modifier = Modifier.fillMaxSize()) {
                    Text("📍", fontSize = 20.sp)
                }
            }

            // Uses the one-time isOffline check to tell the user that the tiles come from the
            // local cache.
            if (isOffline) {
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(12.dp)
                        .background(Color(0xCC1E293B), RoundedCornerShape(12.dp))
                        .padding(horizontal = 12.dp, vertical = 6.dp)
                ) {
                    Text("Офлайн — карта из кэша", style = TextStyle(color = TextSecondary, fontSize = 12.sp))
                }
            }

            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(12.dp)
                    .size(40.dp)
                    .background(Color(0x99000000), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // Closes through the same onDismiss as the back button, without reporting any
                // coordinates.
                IconButton(onClick = onDismiss, modifier = Modifier.fillMaxSize()) {
                    Text("✕", style = TextStyle(color = Color.White, fontSize = 16.sp))
                }
            }
        }
    }
}

/**
 * The location fix and the recenter button both zoom to DEFAULT_ZOOM + 2, which equals MAX_ZOOM.
 */
private const val DEFAULT_ZOOM = 17.0
private const val MAX_ZOOM = 19.0
private const val PARK_LAT = 45.045076
private const val PARK_LNG = 39.035368

/**
 * Builds the marker icon, a filled circle with a white outline, sized at 24 dp in physical pixels.
 */
private fun createDotDrawable(context: Context): Drawable {
    val sizePx = (24 * context.resources.displayMetrics.density).toInt()
    val bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = android.graphics.Color.parseColor("#22C55E"); style = Paint.Style.FILL }
    val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = android.graphics.Color.WHITE; style = Paint.Style.STROKE; strokeWidth = sizePx * 0.12f }
    // The radius is kept smaller so the stroke fits in the bitmap; at density 2, sizePx is 48 and
    // radius is 24 − 3.84 = 20.16. The stroke is 5.76 wide, so it reaches 20.16 + 2.88 = 23.04,
    // which is still inside the half-size of 24.
    val radius = sizePx / 2f - sizePx * 0.08f
    canvas.drawCircle(sizePx / 2f, sizePx / 2f, radius, fillPaint)
    canvas.drawCircle(sizePx / 2f, sizePx / 2f, radius, strokePaint)
    return BitmapDrawable(context.resources, bmp)
}
