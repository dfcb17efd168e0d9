/*
 * Drives the main screen through Compose semantics and the osmdroid views beneath it. Rows are
 * saved through PlantRepository before or after sign-in, and the "Карта" tab switches to the map.
 * The MapView is found by walking the decor view tree of a freshly drawn window. Dot colours are
 * read from the centre pixel of each Marker's icon and sync results from what StandInServer
 * recorded. The offline-map tests check both the "Тайлы" texts and TilePrefetcher itself against
 * the server's tile counter.
 */
package com.taldavo

import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.taldavo.map.TilePrefetcher
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.GroundOverlay
import org.osmdroid.views.overlay.Marker
import org.robolectric.Shadows.shadowOf

/** The main screen's list, map, type colours, sync and offline map. */
class MainScreenTest : AppHarness() {
    /**
     * The colour a dot gets when its type has no colour, or one that does not parse.
     */
    private val green = Color.parseColor("#22C55E")

    /**
     * Left open for the caller, which needs the scenario to draw the window or find the map.
     */
    private fun mainScreen(): ActivityScenario<MainActivity> = signIn().also { waitFor("Список") }

    /**
     * fetchSemanticsNode fails unless exactly one node matches, so each text compared must be
     * unique on screen.
     */
    private fun top(text: String, substring: Boolean = false) =
        compose.onNodeWithText(text, substring).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun theListShowsTheEmptyTextThenTheSavedPlantsNewestFirst() {
        mainScreen()
        waitFor("Нет добавленных растений")
        val repository = plantRepository()
        runBlocking {
            // One synced row, one waiting and one with an error, created at 1_000, 2_000 and
            // 3_000.
            repository.savePlantLocally(plant(1, "Берёза повислая", createdAt = 1_000).copy(synced = true))
            repository.savePlantLocally(plant(2, "Дуб черешчатый", createdAt = 2_000))
            repository.savePlantLocally(plant(3, "Клён остролистный", createdAt = 3_000).copy(syncError = "HTTP 500"))
        }
        waitFor("Клён остролистный")
        // Newest first: 3_000 on top, then 2_000, then 1_000.
        assertTrue(top("Клён остролистный") < top("Дуб черешчатый") && top("Дуб черешчатый") < top("Берёза повислая"))
        assertTrue(top("Не отправлено: HTTP 500") < top("Ожидает отправки"))
        compose.onNodeWithText("Отправлено").assertExists()
        // Counts the two unsynced rows: the waiting one and the failed one.
        waitFor("Не отправлено: 2")
        // plant gives every row the planting date 2020-01-01.
        assertEquals(3, compose.onAllNodesWithText("Год посадки: 2020").fetchSemanticsNodes().size)
    }

    private fun mapView(scenario: ActivityScenario<MainActivity>): MapView? {
        draw(scenario)
        var map: MapView? = null
        // null when the tree holds no MapView, or more than one.
        scenario.onActivity { map = it.window.decorView.descendants().filterIsInstance<MapView>().singleOrNull() }
        return map
    }

    /**
     * One colour per marker, in overlay order. An icon that is not a BitmapDrawable makes the cast
     * throw.
     */
    private fun dotColours(map: MapView?) =
        map?.overlays.orEmpty().filterIsInstance<Marker>().map { (it.icon as BitmapDrawable).bitmap.let { b -> b.getPixel(b.width / 2, b.height / 2) } }

    @Test
    fun theMapShowsTheOverlayUnderOneDotPerPlantInItsTypesColourOrGreen() {
        // The overlay config is held back 3 seconds, so the loading text is still showing when
        // waitFor looks for it.
        server.overlayDelayMs = 3_000
        val repository = plantRepository()
        runBlocking {
            repository.savePlantLocally(plant(1, "Берёза повислая", createdAt = 1_000))
            repository.savePlantLocally(plant(2, "Дуб черешчатый", createdAt = 2_000))
            repository.savePlantLocally(plant(3, "Клён остролистный", createdAt = 3_000))
            repository.setPlantTypeColor(2, "#3B82F6")
            // Type 1 has no colour and type 3 one that does not parse, so both must come out
            // green.
            repository.setPlantTypeColor(3, "not-a-colour")
        }
        val scenario = mainScreen()
        compose.onNodeWithText("Карта").performClick()
        waitFor("Загрузка подложки...")
        compose.waitUntil(20_000) { absent("Загрузка подложки...") }
        compose.waitForIdle()
        val map = mapView(scenario)!!
        // The map is centred on the overlay config's center_lat, within 1e-4.
        assertEquals(45.045076, map.mapCenter.latitude, 1e-4)
        // osmdroid draws overlays in list order, so the ground overlay, listed first, lies under
        // the dots.
        assertTrue(map.overlays.first() is GroundOverlay)
        // Markers follow the rows newest first: Клён (3_000, green), Дуб (blue), Берёза (green).
        assertEquals(listOf(green, Color.parseColor("#3B82F6"), green), dotColours(map))
    }

    private fun absent(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()

    // Handed to the marker as osmdroid hands it a confirmed tap; the map's own touch handling
    // (zoom buttons fading in and out) would keep the test from ever idling.
    private fun tap(map: MapView, marker: Marker) {
        // The marker's position in the map's screen pixels, where the event is placed.
        val point = map.projection.toPixels(marker.position, null)
        val time = SystemClock.uptimeMillis()
        // The call returns true only if the marker handled the tap.
        assertTrue(marker.onSingleTapConfirmed(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, point.x.toFloat(), point.y.toFloat(), 0), map))
    }

    @Test
    fun aPickedColourRepaintsEveryDotOfItsTypeAndStaysAfterARestart() {
        val red = Color.parseColor("#EF4444")
        val repository = plantRepository()
        runBlocking {
            repository.savePlantLocally(plant(1, "Берёза повислая", createdAt = 1_000))
            repository.savePlantLocally(plant(1, "Берёза повислая", createdAt = 2_000).copy(lat = 45.047))
            repository.savePlantLocally(plant(2, "Дуб черешчатый", createdAt = 3_000).copy(lat = 45.043))
        }
        mainScreen().use { scenario ->
            compose.onNodeWithText("Карта").performClick()
            compose.waitForIdle()
            val map = mapView(scenario)!!
            // Newest first, the oak (3_000) is the first marker and the last is the birch created
            // at 1_000.
            tap(map, map.overlays.filterIsInstance<Marker>().last())
            waitFor("Цвет: Берёза повислая")
            // Colour swatches are found by their hex code as content description.
            compose.onNodeWithContentDescription("#EF4444").performClick()
            // Both birch dots turn red and the oak stays green.
            compose.waitUntil(10_000) { dotColours(mapView(scenario)) == listOf(green, red, red) }
        }
        // A new launch after the first scenario closed must show the same colours, so the choice
        // was stored.
        launch().use { scenario ->
            waitFor("Список")
            compose.onNodeWithText("Карта").performClick()
            compose.waitUntil(10_000) { dotColours(mapView(scenario)) == listOf(green, red, red) }
        }
    }

    @Test
    fun syncNowSendsTheWaitingPlantsWithThePhotoUploadedFirst() {
        val photo = File(app.cacheDir, "photos/plant.jpg").apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(1, 2, 3)) }
        val repository = plantRepository()
        runBlocking {
            repository.savePlantLocally(plant(1, "Берёза повислая", createdAt = 1_000, photo = photo.path))
            repository.savePlantLocally(plant(2, "Дуб черешчатый", createdAt = 2_000))
        }
        mainScreen()
        waitFor("Не отправлено: 2")
        compose.onNodeWithContentDescription("Синхронизировать").performClick()
        waitFor("Не отправлено: 0")
        // The server received the older birch first, with the uploaded photo's URL, and then the
        // oak with no photo_url.
        assertEquals(listOf(server.photos.keys.single(), null), server.plants.map { it.get("photo_url")?.asString })
        // Both rows now read "Отправлено".
        assertEquals(2, compose.onAllNodesWithText("Отправлено").fetchSemanticsNodes().size)
    }

    @Test
    fun whenTheServerFailsTheBannerShowsAndThePlantStaysWaitingWithItsError() {
        runBlocking { plantRepository().savePlantLocally(plant(1, "Берёза повислая")) }
        mainScreen()
        // Set only after sign-in, which needed the API to answer.
        server.failing = true
        compose.onNodeWithContentDescription("Синхронизировать").performClick()
        waitFor("Ошибка синха: HTTP 500", substring = true)
        waitFor("Не отправлено: HTTP 500", substring = true)
        // The count stays at 1: the plant was not sent.
        waitFor("Не отправлено: 1")
    }

    @Test
    fun theOfflineMapDownloadsTheParksTilesWhichTheMapDrawsWithTheServerStopped() {
        val scenario = mainScreen()
        // No tiles are cached at the start.
        waitFor("Тайлы: 0")
        compose.onNodeWithContentDescription("Скачать карту").performClick()
        // Waits for a progress text of the form "Тайлы: done/total".
        compose.waitUntil(20_000) {
            compose.onAllNodes(SemanticsMatcher("progress") { node ->
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { Regex("Тайлы: \\d+/\\d+").matches(it.text) }
            }).fetchSemanticsNodes().isNotEmpty()
        }
        // When the download ends, the screen shows the cached count again, which must equal the
        // number of tiles the server served; this may take up to 5 minutes.
        compose.waitUntil(300_000) { server.tileRequests.get() > 0 && !absent("Тайлы: ${server.tileRequests.get()}") }
        // From here on the map can draw only tiles from the cache.
        server.shutdown()
        compose.onNodeWithText("Карта").performClick()
        // The two colours the server paints its tiles in.
        val tileShades = setOf(0xFFD9F2D0.toInt(), 0xFFB8E0A8.toInt())
        compose.waitUntil(20_000) {
            // The pause gives osmdroid's own threads time to load tiles, and idling the looper
            // runs what they post back.
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
            val map = mapView(scenario) ?: return@waitUntil false
            val corner = IntArray(2).also { map.getLocationInWindow(it) }
            // A pixel 5 px inside the map's top-left corner, in window coordinates, must show one
            // of the tile colours.
            draw(scenario).getPixel(corner[0] + 5, corner[1] + 5) in tileShades
        }
    }

    @Test
    fun anErrorAnswerOfTheTileServerIsNotStoredAsATile() {
        // Every tile path answers 503, and prefetch must finish without storing any of those
        // answers.
        server.failingPaths = Regex("/\\d+/\\d+/\\d+\\.png")
        runBlocking { TilePrefetcher.prefetch(app) }
        assertEquals(0, TilePrefetcher.cachedTileCount(app))
    }

    @Test
    fun prefetchCountsEveryTileOnceAndSkipsTheCachedUnexpiredOnes() {
        val progress = mutableListOf<Pair<Int, Int>>()
        runBlocking { TilePrefetcher.prefetch(app) { done, total -> progress += done to total } }
        val total = progress.last().second
        // One report per tile, with done counting up and total fixed: for 3 tiles, (1,3), (2,3),
        // (3,3).
        assertEquals((1..total).map { it to total }, progress)
        // One request per tile, none repeated.
        assertEquals(total, server.tileRequests.get())
        assertEquals(total, TilePrefetcher.cachedTileCount(app))
        progress.clear()
        runBlocking { TilePrefetcher.prefetch(app) { done, total -> progress += done to total } }
        // The second run reports every tile again, but the server's count is unchanged: all were
        // cached and unexpired.
        assertEquals((1..total).map { it to total }, progress)
        assertEquals(total, server.tileRequests.get())
    }
}
