package com.taldavo.ui.addplant

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.WorkManager
import com.taldavo.data.db.entities.PendingPlant
import com.taldavo.data.repository.PlantRepository
import com.taldavo.data.sync.SyncWorker
import com.taldavo.ui.main.OverlayState
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch

@HiltViewModel
class AddPlantViewModel @Inject constructor(
    private val plantRepository: PlantRepository,
    @ApplicationContext private val context: Context
) : ViewModel() {

    private val _uiState = MutableStateFlow(AddPlantUiState())
    val uiState: StateFlow<AddPlantUiState> = _uiState.asStateFlow()

    private val _overlayState = MutableStateFlow<OverlayState?>(null)
    val overlayState: StateFlow<OverlayState?> = _overlayState.asStateFlow()

    // Search query flow for plant types — debounced before querying the repository
    private val _typeSearchQuery = MutableStateFlow("")

    // Search query flow for nurseries — same debounce strategy
    private val _nurserySearchQuery = MutableStateFlow("")

    init {
        loadPlantTypes()
        observeTypeSearch()
        observeNurserySearch()
        loadOverlay()
    }

    private fun loadOverlay() {
        viewModelScope.launch(Dispatchers.IO) {
            val config = try {
                plantRepository.loadOverlay()
            } catch (e: Exception) {
                // A failure to load the config leaves the overlay unset rather than surfacing an
                // error.
                return@launch
            }
            // A null config means there is no overlay, so overlayState stays null.
            if (config == null) return@launch
            try {
                val file = java.io.File(config.url)
                if (!file.exists()) return@launch
                // Read bounds first, then downsample so neither side exceeds 4096 px
                val bounds = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
                // With inJustDecodeBounds this call returns no bitmap and only fills outWidth and
                // outHeight. If the file can't be decoded, they are not positive, the loop is
                // skipped, and the full decode below returns null.
                android.graphics.BitmapFactory.decodeFile(config.url, bounds)
                var sampleSize = 1; var w = bounds.outWidth; var h = bounds.outHeight
                // Each pass halves both sides and doubles the sample size. A 10000x6000 image
                // becomes 5000x3000, then 2500x1500, so sampleSize ends at 4.
                while (w > 4096 || h > 4096) { sampleSize *= 2; w /= 2; h /= 2 }
                val bitmap = android.graphics.BitmapFactory.decodeFile(
                    config.url,
                    android.graphics.BitmapFactory.Options().apply {
                        inSampleSize = sampleSize
                        inPreferredConfig = android.graphics.Bitmap.Config.ARGB_8888
                    }
                ) ?: return@launch
                // This is published from the IO dispatcher, which is fine because StateFlow.value
                // may be set from any thread.
                _overlayState.value = OverlayState(config, bitmap)
            } catch (_: Exception) { /* overlay stays unset */ }
        }
    }

    /**
     * Loads plant types: cache first, then silently updates from network.
     * Nurseries sync in parallel.
     */
    fun loadPlantTypes() {
        viewModelScope.launch {
            // Показываем кэш немедленно
            val cached = plantRepository.getCachedPlantTypes()
            if (cached.isNotEmpty()) {
                _uiState.value = _uiState.value.copy(plantTypes = cached)
            }

            // Фоновое обновление с сервера
            _uiState.value = _uiState.value.copy(isLoadingTypes = true)
            plantRepository.refreshPlantTypesFromNetwork()
            val updated = plantRepository.getCachedPlantTypes()
            // If the network refresh leaves the cache empty, the earlier cached list is kept, so a
            // list already shown is not wiped.
            _uiState.value = _uiState.value.copy(
                isLoadingTypes = false,
                plantTypes = if (updated.isNotEmpty()) updated else cached
            )
        }
        // Nurseries sync in parallel — no loading indicator needed, just background update
        viewModelScope.launch {
            plantRepository.syncNurseries()
        }
    }

    /**
     * Set up reactive observation of type search queries with debounce.
     * Uses flatMapLatest so previous queries are cancelled when new input arrives.
     */
    private fun observeTypeSearch() {
        viewModelScope.launch {
            // distinctUntilChanged runs after debounce, so a query that settles back to its
            // previous value does not search again.
            _typeSearchQuery
                .debounce(250)
                .distinctUntilChanged()
                .flatMapLatest { query ->
                    flow {
                        // A blank query never reaches the repository and yields an empty
                        // suggestion list.
                        val results = if (query.isBlank()) {
                            emptyList()
                        } else {
                            plantRepository.searchPlantTypes(query)
                        }
                        emit(results)
                    }
                }
                .collect { results ->
                    _uiState.value = _uiState.value.copy(plantTypeSuggestions = results)
                }
        }
    }

    private fun observeNurserySearch() {
        viewModelScope.launch {
            _nurserySearchQuery
                .debounce(250)
                .distinctUntilChanged()
                .flatMapLatest { query ->
                    flow {
                        val results = if (query.isBlank()) emptyList()
                                      else plantRepository.searchNurseries(query)
                        emit(results)
                    }
                }
                .collect { results ->
                    _uiState.value = _uiState.value.copy(nurserySuggestions = results)
                }
        }
    }

    /**
     * Search plant types by the given prefix.
     * Empty prefix clears suggestions.
     */
    fun searchPlantTypes(prefix: String) {
        _typeSearchQuery.value = prefix
    }

    fun clearPlantTypeSuggestions() {
        _typeSearchQuery.value = ""
        // The list is emptied directly because the blank query arrives only after the 250 ms
        // debounce, and is dropped entirely if the query was already blank.
        _uiState.value = _uiState.value.copy(plantTypeSuggestions = emptyList())
    }

    fun searchNurseries(prefix: String) {
        _nurserySearchQuery.value = prefix
    }

    fun clearNurserySuggestions() {
        _nurserySearchQuery.value = ""
        _uiState.value = _uiState.value.copy(nurserySuggestions = emptyList())
    }

    /**
     * Create a new plant type via the repository.
     * On success the type is surfaced in createdType for auto-selection.
     */
    fun createPlantType(name: String) {
        viewModelScope.launch {
            plantRepository.createPlantType(name, null).onSuccess { newType ->
                _uiState.value = _uiState.value.copy(createdType = newType)
                // Refresh the list so the new type shows up
                loadPlantTypes()
            }
        }
    }

    fun clearCreatedType() {
        _uiState.value = _uiState.value.copy(createdType = null)
    }

    /**
     * Saves a plant locally (offline-first) and schedules background sync.
     */
    fun savePlant(
        plantTypeId: Int,
        plantTypeName: String,
        lat: Double,
        lng: Double,
        plantedAt: String?,
        nursery: String?,
        photoPath: String?
    ) {
        viewModelScope.launch {
            // Any earlier error is cleared so a retry starts clean.
            _uiState.value = _uiState.value.copy(isSaving = true, error = null)

            try {
                val pendingPlant = PendingPlant(
                    plantTypeId = plantTypeId,
                    plantTypeName = plantTypeName,
                    lat = lat,
                    lng = lng,
                    plantedAt = plantedAt,
                    nursery = nursery,
                    localPhotoPath = photoPath,
                    photoUrl = null
                )

                plantRepository.savePlantLocally(pendingPlant)

                // saved is set once the local write succeeds, before any sync. If enqueueing
                // below throws, the catch sets error while saved stays true.
                _uiState.value = _uiState.value.copy(isSaving = false, saved = true)

                // Try an immediate sync; failures are ignored here. It runs outside viewModelScope,
                // which ends when the screen closes right after saving.
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        plantRepository.syncAll()
                    } catch (_: Exception) {
                    }
                }

                // Enqueue background sync as well
                WorkManager.getInstance(context).enqueue(SyncWorker.buildRequest())
            } catch (e: Exception) {
                // This fallback text is used when the exception carries no message.
                _uiState.value = _uiState.value.copy(isSaving = false, error = e.message ?: "Ошибка сохранения")
            }
        }
    }

    fun resetSaved() {
        _uiState.value = _uiState.value.copy(saved = false)
    }
}
