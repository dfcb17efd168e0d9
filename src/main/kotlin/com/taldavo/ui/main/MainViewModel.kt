/*
 * Backs the main screen with plant data from the plant repository, an optional overlay image and
 * manual sync. It exposes pending plants, the unsynced count and per-type colors; the colors are
 * held as a state flow that starts as an empty map and keeps its upstream running 5 seconds after
 * the last collector leaves. The overlay is loaded once, from init, on the IO dispatcher: fetch
 * the config, decode the file at config.url downscaled, then publish config and bitmap together.
 * Sync progress and the most recent sync error live in two state flows that syncNow resets and
 * fills.
 */
package com.taldavo.ui.main

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.taldavo.data.api.models.OverlayConfig
import com.taldavo.data.db.entities.PendingPlant
import com.taldavo.data.repository.PlantRepository
import java.io.File
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Состояние оверлея — содержит кэшированный bitmap.
 * Bitmap загружается ОДИН раз в VM.
 */
data class OverlayState(
    val config: OverlayConfig,
    val bitmap: Bitmap
)

@HiltViewModel
class MainViewModel @Inject constructor(
    private val plantRepository: PlantRepository
) : ViewModel() {

    // ── Растения ───────────────────────────────────────────────────────────

    val plants: Flow<List<PendingPlant>> = plantRepository.observePendingPlants()
    val unsyncedCount: Flow<Int> = plantRepository.observeUnsyncedCount()

    /** plantTypeId → colorHex */
    val plantTypeColors: StateFlow<Map<Int, String>> =
        plantRepository.observePlantTypeColors()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyMap())

    // ── Оверлей — грузим ОДИН раз в VM ────────────────────────────────────

    private val _overlayState = MutableStateFlow<OverlayState?>(null)
    /**
     * Null until the init load succeeds, and it stays null if the config or bitmap is missing or
     * loading throws.
     */
    val overlayState: StateFlow<OverlayState?> = _overlayState.asStateFlow()

    // ── Состояние оверлея для UI (чтобы знать что загрузка идёт) ───────────

    private val _overlayLoading = MutableStateFlow(false)
    /**
     * True only while the init overlay attempt is running.
     */
    val overlayLoading: StateFlow<Boolean> = _overlayLoading.asStateFlow()

    // ── Синхронизация ─────────────────────────────────────────────────────

    private val _isSyncing = MutableStateFlow(false)
    val isSyncing: StateFlow<Boolean> = _isSyncing.asStateFlow()

    /**
     * Cleared at the start of each sync, so it reports only the latest failure.
     */
    private val _syncError = MutableStateFlow<String?>(null)
    val syncError: StateFlow<String?> = _syncError.asStateFlow()

    init {
        // Uses the IO dispatcher because both the repository call and the synchronous file
        // decoding block.
        viewModelScope.launch(Dispatchers.IO) {
            Log.d("Overlay", "VM init: starting overlay load, setting overlayLoading=true")
            _overlayLoading.value = true
            try {
                val config = plantRepository.loadOverlay()
                Log.d("Overlay", "VM init: loadOverlay returned config=$config")
                // A null config means no overlay; the finally block still clears the loading flag
                // on this early return.
                if (config == null) {
                    Log.d("Overlay", "VM init: config is null, no overlay to show")
                    return@launch
                }
                val bitmap = loadBitmapScaled(config.url)
                Log.d("Overlay", "VM init: bitmap=${bitmap} (${bitmap?.width}x${bitmap?.height})")
                if (bitmap == null) {
                    Log.e("Overlay", "VM init: bitmap is null for path=${config.url}")
                    return@launch
                }
                // Config and bitmap are published in one value, so observers never see one without
                // the other.
                _overlayState.value = OverlayState(config, bitmap)
                Log.d("Overlay", "VM init: overlayState set successfully")
            } catch (e: Exception) {
                // Exceptions are only logged, and overlayState stays null.
                Log.e("Overlay", "VM init: exception: $e")
            } finally {
                _overlayLoading.value = false
                Log.d("Overlay", "VM init: overlayLoading=false")
            }
        }
    }

    /** Загружает bitmap, уменьшая его вдвое, пока сторона больше 4096 px. */
    private fun loadBitmapScaled(path: String): Bitmap? {
        val file = File(path)
        Log.d("Overlay", "loadBitmapScaled: path=$path exists=${file.exists()} size=${file.length()}")
        // A missing file yields null, which the caller treats as no overlay.
        if (!file.exists()) return null

        // The first pass fills only outWidth and outHeight, without allocating pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        Log.d("Overlay", "loadBitmapScaled: image size=${bounds.outWidth}x${bounds.outHeight}")

        var sampleSize = 1
        var w = bounds.outWidth
        var h = bounds.outHeight
        // Example: 10000x6000 becomes 5000x3000 (size 2), then 2500x1500 (size 4). sampleSize is
        // always a power of two, and halving stops once both sides are at most 4096.
        while (w > 4096 || h > 4096) { sampleSize *= 2; w /= 2; h /= 2 }
        Log.d("Overlay", "loadBitmapScaled: sampleSize=$sampleSize final size=${w}x${h}")

        val opts = BitmapFactory.Options().apply {
            inSampleSize = sampleSize
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        // The second pass decodes at the reduced size; it returns null if the file cannot be
        // decoded.
        val bmp = BitmapFactory.decodeFile(path, opts)
        Log.d("Overlay", "loadBitmapScaled: decoded bitmap=$bmp")
        return bmp
    }

    fun syncNow() {
        // A call made while a sync is flagged as running is ignored.
        if (_isSyncing.value) return
        viewModelScope.launch {
            _isSyncing.value = true
            _syncError.value = null
            try {
                plantRepository.syncAll()
            } catch (e: Exception) {
                // A failure without a message falls back to the fixed Russian text.
                _syncError.value = e.message ?: "Ошибка синхронизации"
            } finally {
                // Cleared in finally, so the flag resets after both success and failure.
                _isSyncing.value = false
            }
        }
    }

    fun setTypeColor(plantTypeId: Int, colorHex: String) {
        // Nothing here updates plantTypeColors directly; the call only forwards to the repository.
        viewModelScope.launch { plantRepository.setPlantTypeColor(plantTypeId, colorHex) }
    }
}
