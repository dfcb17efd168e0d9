package com.taldavo.map

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.io.File
import java.util.Locale
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.tan
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads the OpenStreetMap tiles covering the park's bounding box into a small
 * sqlite-backed tile store in the app's private files dir, and counts what is cached.
 */
object TilePrefetcher {

    // Park bounding box.
    private const val PARK_SOUTH = 45.035
    private const val PARK_NORTH = 45.055
    private const val PARK_WEST = 39.022
    private const val PARK_EAST = 39.048

    // Zoom levels to prefetch.
    internal val ZOOM_RANGE = 13..19

    private const val PROVIDER = "Mapnik"

    fun tileCacheDir(context: Context): File = File(context.filesDir, "osmdroid/tiles")

    internal fun openDb(context: Context): SQLiteDatabase {
        val dir = tileCacheDir(context)
        dir.mkdirs()
        val db = SQLiteDatabase.openOrCreateDatabase(File(dir, "cache.db"), null)
        // The (key, provider) primary key is what lets CONFLICT_REPLACE overwrite an expired row
        // instead of adding a duplicate.
        db.execSQL("CREATE TABLE IF NOT EXISTS tiles (key INTEGER, provider TEXT, tile BLOB, expires BIGINT, PRIMARY KEY (key, provider))")
        return db
    }

    // The key osmdroid's tile cache looks tiles up by: ((zoom << zoom) + x << zoom) + y.
    internal fun tileKey(zoom: Int, x: Int, y: Int): Long =
        (((zoom.toLong() shl zoom) + x) shl zoom) + y

    /** Standard slippy-map tile x/y for a lat/lon at a given zoom (integer tile index). */
    internal fun lonToX(lon: Double, zoom: Int): Int {
        val n = 1 shl zoom
        // Example: lon 39.022 at zoom 13 has n = 8192, and 219.022 / 360 * 8192 ≈ 4983.97 gives x
        // = 4983. The clamp keeps lon 180 on the last column.
        return ((180.0 + lon) / 360.0 * n).toInt().coerceIn(0, n - 1)
    }

    internal fun latToY(lat: Double, zoom: Int): Int {
        val rad = Math.toRadians(lat)
        val n = 1 shl zoom
        return (n * (1.0 - ln(tan(rad) + 1.0 / cos(rad)) / Math.PI) / 2.0).toInt().coerceIn(0, n - 1)
    }

    private const val TILE_URL = "https://tile.openstreetmap.org/%d/%d/%d.png"
    // Tiles expire 30 days after download.
    private const val TILE_TTL_MS = 2_592_000_000L

    /**
     * Downloads every tile of the park bounding box across ZOOM_RANGE that isn't
     * already cached and unexpired, and stores it in the local tile cache. Reports
     * progress after each tile, whether it was fetched, skipped or failed.
     */
    suspend fun prefetch(context: Context, onProgress: (done: Int, total: Int) -> Unit = { _, _ -> }) {
        withContext(Dispatchers.IO) {
            data class Tile(val zoom: Int, val x: Int, val y: Int)

            val tiles = ZOOM_RANGE.flatMap { z ->
                val xs = lonToX(PARK_WEST, z)..lonToX(PARK_EAST, z)
                /**
                 * Y grows southward, so the north edge gives the smaller index and the range runs
                 * north to south.
                 */
                val ys = latToY(PARK_NORTH, z)..latToY(PARK_SOUTH, z)
                xs.flatMap { x -> ys.map { y -> Tile(z, x, y) } }
            }

            // The tile server requires an app-identifying User-Agent.
            val httpClient = OkHttpClient.Builder()
                .addNetworkInterceptor(Interceptor { chain ->
                    val request = chain.request().newBuilder()
                        .header("User-Agent", context.packageName)
                        .build()
                    chain.proceed(request)
                })
                .build()
            // Computed once, so every tile stored in this run gets the same expiry.
            val expires = System.currentTimeMillis() + TILE_TTL_MS
            val now = System.currentTimeMillis()

            openDb(context).use { db ->
                var done = 0
                tiles.forEach { tile ->
                    val key = tileKey(tile.zoom, tile.x, tile.y)
                    val cur = db.rawQuery(
                        "SELECT 1 FROM tiles WHERE key=? AND provider=? AND expires>?",
                        arrayOf(key.toString(), PROVIDER, now.toString()),
                    )
                    val cached = cur.moveToFirst()
                    // The cursor is closed before the network call so it isn't held open during a
                    // slow download.
                    cur.close()
                    if (!cached) {
                        try {
                            val response = httpClient.newCall(
                                Request.Builder().url(TILE_URL.format(Locale.ROOT, tile.zoom, tile.x, tile.y)).build()
                            ).execute()
                            // The body is read fully before close releases the connection. An error
                            // answer, or a null or empty body, is not stored.
                            val bytes = response.body?.bytes()
                            response.close()
                            if (response.isSuccessful && bytes != null && bytes.isNotEmpty()) {
                                db.insertWithOnConflict(
                                    "tiles",
                                    null,
                                    ContentValues().apply {
                                        put("key", key)
                                        put("provider", PROVIDER)
                                        put("tile", bytes)
                                        put("expires", expires)
                                    },
                                    SQLiteDatabase.CONFLICT_REPLACE,
                                )
                            }
                        } catch (_: Exception) {
                            // a failed tile is skipped; the rest still get fetched
                        }
                    }
                    // Counts every tile, whether cached, fetched or failed, so done reaches
                    // tiles.size exactly once per tile.
                    onProgress(++done, tiles.size)
                }
            }
        }
    }

    /**
     * Counts how many unexpired tiles of this provider are in the offline cache;
     * 0 if there is no cache yet or it can't be read.
     */
    fun cachedTileCount(context: Context): Int {
        val dbFile = File(tileCacheDir(context), "cache.db")
        // Returns early because opening a missing file read-only would fail, and the check avoids
        // creating an empty cache.
        if (!dbFile.exists()) return 0
        return try {
            SQLiteDatabase.openDatabase(dbFile.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
                db.rawQuery(
                    "SELECT COUNT(*) FROM tiles WHERE provider=? AND expires>?",
                    arrayOf(PROVIDER, System.currentTimeMillis().toString()),
                ).use { cur -> if (cur.moveToFirst()) cur.getInt(0) else 0 }
            }
        } catch (_: Exception) {
            0
        }
    }
}
