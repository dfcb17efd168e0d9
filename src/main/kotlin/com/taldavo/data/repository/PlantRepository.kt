/*
 * Sits between the Room DAOs and the server API. Plant types and nurseries are fetched from the
 * network into local tables, which are replaced whole, and all lookups and prefix searches read
 * only those tables. New plants are first stored as PendingPlant rows. syncPlant uploads an
 * optional photo, creates the plant on the server and marks the row synced or failed, and syncAll
 * runs that over every unsynced row. loadOverlay fetches an overlay config and image over the
 * injected OkHttp client, keeps copies in the app cache dir and returns the config pointing at the
 * local image.
 */
package com.taldavo.data.repository

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.taldavo.data.api.ApiService
import com.taldavo.data.api.models.CreatePlantRequest
import com.taldavo.data.api.models.CreatePlantTypeRequest
import com.taldavo.data.api.models.Nursery
import com.taldavo.data.api.models.OverlayConfig
import com.taldavo.data.api.models.PlantType
import com.taldavo.data.db.dao.CachedNurseryDao
import com.taldavo.data.db.dao.CachedPlantTypeDao
import com.taldavo.data.db.dao.PendingPlantDao
import com.taldavo.data.db.dao.PlantTypeColorDao
import com.taldavo.data.db.entities.CachedNursery
import com.taldavo.data.db.entities.CachedPlantType
import com.taldavo.data.db.entities.PendingPlant
import com.taldavo.data.db.entities.PlantTypeColor
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * As a Hilt singleton, one instance and its DAOs are shared by every class that injects it within
 * the component.
 */
@Singleton
class PlantRepository @Inject constructor(
    private val api: ApiService,
    private val okHttpClient: OkHttpClient,
    private val pendingPlantDao: PendingPlantDao,
    private val cachedPlantTypeDao: CachedPlantTypeDao,
    private val cachedNurseryDao: CachedNurseryDao,
    private val plantTypeColorDao: PlantTypeColorDao,
    @ApplicationContext private val context: Context
) {
    // --- Plant Types (from Room) ---

    suspend fun getCachedPlantTypes(): List<PlantType> =
        cachedPlantTypeDao.getAll().map { PlantType(id = it.id, name = it.name) }

    /**
     * replaceAll runs only after the fetch succeeds, so a network error leaves the old cache in
     * place. Callers cannot tell a failed refresh from a successful one.
     */
    suspend fun refreshPlantTypesFromNetwork() {
        try {
            val remote = api.getPlantTypes()
            cachedPlantTypeDao.replaceAll(remote.map { CachedPlantType(id = it.id, name = it.name) })
        } catch (_: Exception) { /* silently ignore */ }
    }

    /**
     * A blank prefix, either empty or only whitespace, returns the whole cache instead of
     * searching. Matching rules live in the DAO's searchByPrefix.
     */
    suspend fun searchPlantTypes(prefix: String): List<PlantType> {
        val cached = if (prefix.isBlank()) cachedPlantTypeDao.getAll()
                     else cachedPlantTypeDao.searchByPrefix(prefix)
        return cached.map { PlantType(id = it.id, name = it.name) }
    }

    /**
     * The created type is inserted into the cache at once, so searchPlantTypes finds it before the
     * next full refresh. Errors come back as Result.failure rather than being thrown.
     */
    suspend fun createPlantType(name: String, description: String?): Result<PlantType> {
        return try {
            val result = api.createPlantType(CreatePlantTypeRequest(name = name, description = description))
            cachedPlantTypeDao.insertAll(listOf(CachedPlantType(id = result.id, name = result.name)))
            Result.success(result)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // --- Nurseries ---

    suspend fun getCachedNurseries(): List<Nursery> =
        cachedNurseryDao.getAll().map { Nursery(id = it.id, name = it.name) }

    /**
     * Works like refreshPlantTypesFromNetwork: on any failure the cached nurseries stay as they
     * were.
     */
    suspend fun syncNurseries() {
        try {
            val remote = api.getNurseries()
            cachedNurseryDao.replaceAll(remote.map { CachedNursery(id = it.id, name = it.name) })
        } catch (_: Exception) { /* silently ignore */ }
    }

    suspend fun searchNurseries(prefix: String): List<Nursery> {
        val cached = if (prefix.isBlank()) cachedNurseryDao.getAll()
                     else cachedNurseryDao.searchByPrefix(prefix)
        return cached.map { Nursery(id = it.id, name = it.name) }
    }

    // --- Colors ---

    fun observePlantTypeColors(): Flow<Map<Int, String>> =
        plantTypeColorDao.observeAll().map { list -> list.associate { it.plantTypeId to it.colorHex } }

    /**
     * Upsert keeps one color per plant type, and observers of observePlantTypeColors receive the
     * new map.
     */
    suspend fun setPlantTypeColor(plantTypeId: Int, colorHex: String) {
        plantTypeColorDao.upsert(PlantTypeColor(plantTypeId, colorHex))
    }

    // --- Pending plants ---

    fun observePendingPlants(): Flow<List<PendingPlant>> = pendingPlantDao.observeAll()
    /**
     * Emits the unsynced row count again each time the DAO reports a change.
     */
    fun observeUnsyncedCount(): Flow<Int> = pendingPlantDao.observeUnsyncedCount()

    /**
     * Returns the id that Room assigns to the inserted row.
     */
    suspend fun savePlantLocally(plant: PendingPlant): Long = pendingPlantDao.insert(plant)

    /**
     * The steps run in order: upload the photo if needed, create the plant, then mark the row
     * synced. Any exception marks the row failed and is rethrown.
     */
    suspend fun syncPlant(plant: PendingPlant) {
        try {
            var photoUrl = plant.photoUrl
            // Uploads only when the row has no server url yet but has a local path. The url is
            // written to the row right after upload, so a retry after a failed createPlant reuses
            // it instead of uploading again.
            if (photoUrl == null && plant.localPhotoPath != null) {
                val file = File(plant.localPhotoPath)
                // If the local file is gone, the plant is still created, with a null photoUrl.
                if (file.exists()) {
                    val requestBody = file.asRequestBody("image/jpeg".toMediaType())
                    val part = MultipartBody.Part.createFormData("photo", file.name, requestBody)
                    val uploadResponse = api.uploadPhoto(part)
                    photoUrl = uploadResponse.url
                    pendingPlantDao.updatePhotoUrl(plant.id, photoUrl)
                }
            }
            val createRequest = CreatePlantRequest(
                plantTypeId = plant.plantTypeId,
                lat = plant.lat,
                lng = plant.lng,
                plantedAt = plant.plantedAt,
                nursery = plant.nursery,
                photoUrl = photoUrl
            )
            api.createPlant(createRequest)
            // The row is marked synced only after createPlant returns without throwing.
            pendingPlantDao.markSynced(plant.id)
        } catch (e: Exception) {
            // A null exception message is stored as a fixed fallback text so the failure is still
            // recorded.
            pendingPlantDao.markFailed(plant.id, e.message ?: "Unknown error")
            throw e
        }
    }

    /**
     * Reads the unsynced rows once at the start, so rows saved during the loop wait for the next
     * call.
     */
    suspend fun syncAll() {
        val unsynced = pendingPlantDao.getUnsynced()
        var failure: Exception? = null
        for (plant in unsynced) {
            // One failure must not stop the rest. syncPlant has already marked that plant failed;
            // the last failure is rethrown once all were tried, so callers can show it.
            try { syncPlant(plant) } catch (e: Exception) { failure = e }
        }
        // With three failures, only the third exception is thrown. The first two are known only
        // through the rows markFailed updated.
        failure?.let { throw it }
    }

    /**
     * Removes only rows already marked synced. Unsynced and failed rows are kept for later
     * retries.
     */
    suspend fun deleteSynced() {
        pendingPlantDao.deleteSynced()
    }

    // --- Overlay ---

    /**
     * Loads the overlay config from the server, downloads and caches the image.
     * Returns an [OverlayConfig] where [OverlayConfig.url] is the local file path
     * to the cached image.
     *
     * Local files saved in app cache dir:
     *   overlay_config.json  — serialized OverlayConfig (for change detection)
     *   overlay_image.cache  — downloaded image
     */
    suspend fun loadOverlay(): OverlayConfig? {
        // Both files use fixed names, so each call overwrites the single cached overlay.
        val configFile = File(context.cacheDir, "overlay_config.json")
        val imageFile  = File(context.cacheDir, "overlay_image.cache")
        val gson = Gson()

        return try {
            android.util.Log.d("Overlay", "loadOverlay: fetching config from https://maps.example/api/overlay")
            val configResponse = okHttpClient.newCall(
                Request.Builder().url("https://maps.example/api/overlay").get().build()
            ).execute()
            val bodyStr = configResponse.body?.string()?.trim()
            android.util.Log.d("Overlay", "loadOverlay: response code=${configResponse.code} body=$bodyStr")

            // A non-2xx code, an empty body or the literal JSON null all mean no overlay. Both
            // cached files are deleted so no stale overlay is shown later.
            if (!configResponse.isSuccessful || bodyStr.isNullOrEmpty() || bodyStr == "null") {
                android.util.Log.d("Overlay", "loadOverlay: no overlay on server, clearing cache")
                configFile.delete()
                imageFile.delete()
                return null
            }

            // The return inside this catch leaves the function directly, skipping the outer catch,
            // so a malformed config gives null without the cached fallback. A null parse result
            // does the same through the elvis.
            val remote = try {
                gson.fromJson(bodyStr, OverlayConfig::class.java)
            } catch (e: Exception) {
                android.util.Log.e("Overlay", "loadOverlay: failed to parse config: $e")
                return null
            } ?: return null
            android.util.Log.d("Overlay", "loadOverlay: config parsed ok, url=${remote.url}")

            // An unreadable stored config yields null here, which never equals remote.url and so
            // forces a fresh download.
            val cachedUrl = if (configFile.exists()) {
                try { gson.fromJson(configFile.readText(), OverlayConfig::class.java)?.url } catch (_: Exception) { null }
            } else null

            // remote.url is treated as a path and appended to the fixed server host.
            val fullImageUrl = "https://maps.example${remote.url}"
            // Reusing the cache needs both the same server url and an existing image file. If
            // either is missing, the image is downloaded again.
            if (cachedUrl == remote.url && imageFile.exists()) {
                android.util.Log.d("Overlay", "loadOverlay: image cache hit")
            } else {
                android.util.Log.d("Overlay", "loadOverlay: downloading image from $fullImageUrl")
                val imageResponse = okHttpClient.newCall(
                    Request.Builder().url(fullImageUrl).build()
                ).execute()
                android.util.Log.d("Overlay", "loadOverlay: image response code=${imageResponse.code}")
                if (imageResponse.isSuccessful) {
                    val bytes = imageResponse.body?.bytes()
                    if (bytes != null) {
                        android.util.Log.d("Overlay", "loadOverlay: image downloaded, size=${bytes.size} bytes")
                        imageFile.writeBytes(bytes)
                    }
                } else {
                    android.util.Log.e("Overlay", "loadOverlay: image download failed")
                    imageResponse.close()
                    // This exception reaches the outer catch, which serves the previous cached
                    // config and image if both still exist.
                    throw java.io.IOException("HTTP ${imageResponse.code}")
                }
            }

            // Save config (without local path — we always store the server url here)
            configFile.writeText(gson.toJson(remote))

            // Return config with local image path as url
            val result = if (imageFile.exists()) remote.copy(url = imageFile.absolutePath) else null
            // result is null whenever no image file exists after the download step.
            android.util.Log.d("Overlay", "loadOverlay: returning result=${result?.url}")
            result
        } catch (e: Exception) {
            // Any network or file error, or a failed image download, falls back to the cached
            // config, but only when both the config and the image exist, and its url is replaced
            // by the local image path.
            android.util.Log.e("Overlay", "loadOverlay: network error: $e")
            if (configFile.exists() && imageFile.exists()) {
                android.util.Log.d("Overlay", "loadOverlay: using cached data")
                // A corrupt cached config makes the fallback return null instead of throwing.
                try {
                    gson.fromJson(configFile.readText(), OverlayConfig::class.java)
                        ?.copy(url = imageFile.absolutePath)
                } catch (_: Exception) { null }
            } else null
        }
    }
}
