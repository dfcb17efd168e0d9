/*
 * Exercises PlantRepository and SyncWorker against StandInServer's in-memory state. Rows are saved
 * locally, then synced through the repository or through a worker started by WorkManager or
 * TestListenableWorkerBuilder. Each outcome is read back from the stored rows and from what the
 * server recorded: plants, photos and request counters. Tests that send plants or fetch types and
 * nurseries sign in first, so the stored session cookie goes with their calls. The overlay and
 * deleteSynced tests need no session.
 */
package com.taldavo

import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.taldavo.data.sync.SyncWorker
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Below the screens: sync, the type and nursery caches, the overlay, SyncWorker. */
class DataTest : AppHarness() {
    /**
     * Lazy so that the worker behind it is built inside a test, after startStandIn has set up
     * WorkManager.
     */
    private val repository by lazy { plantRepository() }

    /**
     * The activity is closed once the main screen shows; the session it stored stays with the app
     * for the repository's calls.
     */
    private fun signedIn() = signIn().use { waitFor("Список") }

    /**
     * The first emission of the flow, i.e. the rows as stored now, newest first.
     */
    private fun saved() = runBlocking { repository.observePendingPlants().first() }

    @Test
    fun theSyncWorkerThatWorkManagerStartsSendsTheWaitingPlants() {
        signedIn()
        runBlocking { repository.savePlantLocally(plant(1, "Берёза повислая")) }
        val request = SyncWorker.buildRequest()
        val workManager = WorkManager.getInstance(app)
        answer(workManager.enqueue(request).result)
        // The enqueued request does not run until the test driver reports its constraints met.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(request.id)
        // Each poll goes through answer, which idles the main looper so the worker's WorkManager
        // tasks can run.
        compose.waitUntil(10_000) { answer(workManager.getWorkInfoById(request.id))!!.state == WorkInfo.State.SUCCEEDED }
        assertEquals(1, server.plants.size)
        assertTrue(saved().single().synced)
    }

    @Test
    fun whenAPlantFailsTheSyncWorkerAsksToRetry() {
        signedIn()
        // The server knows only types 1 to 4, so it refuses type 99 with 400.
        runBlocking { repository.savePlantLocally(plant(99, "Неизвестный")) }
        val worker = TestListenableWorkerBuilder<SyncWorker>(app).setWorkerFactory(app.workerFactory).build()
        // doWork is called directly, without WorkManager. A refused plant makes it return retry
        // rather than failure.
        assertEquals(ListenableWorker.Result.retry(), runBlocking { worker.doWork() })
    }

    @Test
    fun aPhotoIsUploadedOnceAndItsUrlKeptForTheRetryAfterAFailedCreate() {
        signedIn()
        val photo = File(app.cacheDir, "photos/plant.jpg").apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(1, 2, 3)) }
        runBlocking {
            repository.savePlantLocally(plant(5, "Ясень", photo = photo.path))
            // Type 5 is unknown, so the photo is uploaded and then the create is refused with 400.
            // syncAll throws on that, hence runCatching.
            runCatching { repository.syncAll() }
            val failed = saved().single()
            // The failed row keeps the uploaded URL alongside its error.
            assertTrue(failed.photoUrl != null && failed.syncError!!.startsWith("HTTP 400"))
            // A copy of type 1 under id 5 makes the plant acceptable for the second sync.
            server.plantTypes += server.plantTypes.first().deepCopy().apply { addProperty("id", 5) }
            repository.syncAll()
        }
        // A single stored photo shows that the retry reused the kept URL instead of uploading
        // again.
        assertArrayEquals(photo.readBytes(), server.photos.values.single())
        assertEquals(server.photos.keys.single(), server.plants.single()["photo_url"].asString)
    }

    @Test
    fun aFailureMarksThatPlantAndTheRestGoOnWithAMissingPhotoLeftOut() {
        signedIn()
        runBlocking {
            repository.savePlantLocally(plant(99, "Неизвестный", createdAt = 1_000))
            // This file is never written, so the oak is sent without a photo.
            repository.savePlantLocally(plant(2, "Дуб черешчатый", createdAt = 2_000, photo = File(app.cacheDir, "gone.jpg").path))
            // syncAll still throws, even though the oak went through.
            assertTrue(runCatching { repository.syncAll() }.isFailure)
        }
        // Newest first: the oak (createdAt 2_000) comes before the unknown type (1_000).
        val (oak, unknown) = saved()
        assertTrue(oak.synced && !unknown.synced && unknown.syncError!!.startsWith("HTTP 400"))
        // JsonObject.get gives null for an absent member, so photo_url was left out of the
        // request.
        assertNull(server.plants.single().get("photo_url"))
        assertTrue(server.photos.isEmpty())
    }

    @Test
    fun deleteSyncedRemovesOnlyTheSyncedRows() {
        runBlocking {
            repository.savePlantLocally(plant(1, "Берёза повислая").copy(synced = true))
            // A row with an error is still unsynced and must stay.
            repository.savePlantLocally(plant(2, "Дуб черешчатый").copy(syncError = "HTTP 500"))
            repository.deleteSynced()
        }
        assertEquals(listOf("Дуб черешчатый"), saved().map { it.plantTypeName })
    }

    @Test
    fun theTypeAndNurseryCachesAreReplacedOnlyAfterASuccessfulFetch() {
        signedIn()
        runBlocking {
            repository.refreshPlantTypesFromNetwork()
            repository.syncNurseries()
            // The server now lists 3 types and 2 nurseries, while 4 and 3 are cached.
            server.plantTypes.removeAt(0)
            server.nurseries.removeAt(0)
            // Every API call now answers 500. The calls below are not wrapped, so neither may
            // throw on it, and the caches must keep 4 and 3.
            server.failing = true
            repository.refreshPlantTypesFromNetwork()
            repository.syncNurseries()
            assertEquals(listOf(4, 3), listOf(repository.getCachedPlantTypes().size, repository.getCachedNurseries().size))
            server.failing = false
            repository.refreshPlantTypesFromNetwork()
            repository.syncNurseries()
            // Only a successful fetch replaces the caches, here with the server's 3 and 2.
            assertEquals(listOf(3, 2), listOf(repository.getCachedPlantTypes().size, repository.getCachedNurseries().size))
        }
    }

    @Test
    fun aPrefixFindsTheCachedNamesItStartsAndABlankOneFindsAll() {
        signedIn()
        runBlocking {
            repository.refreshPlantTypesFromNetwork()
            repository.syncNurseries()
            // Among the cached types only "Дуб черешчатый" starts with "Ду", and only "Кубанский
            // питомник" starts with "Куб" among the nurseries.
            assertEquals(listOf("Дуб черешчатый"), repository.searchPlantTypes("Ду").map { it.name })
            // A blank query, here a single space, returns all 4 cached types; an empty one returns
            // all 3 nurseries.
            assertEquals(4, repository.searchPlantTypes(" ").size)
            assertEquals(listOf("Кубанский питомник"), repository.searchNurseries("Куб").map { it.name })
            assertEquals(3, repository.searchNurseries("").size)
        }
    }

    @Test
    fun theOverlayIsCachedAndItsImageFetchedAgainOnlyForANewUrlOrAMissingFile() {
        runBlocking {
            // The url of the returned config is the path of the locally cached image file.
            val image = File(repository.loadOverlay()!!.url)
            assertArrayEquals(server.overlayImage, image.readBytes())
            repository.loadOverlay()
            // The second call found the same URL with its file present, so nothing was downloaded.
            assertEquals(1, server.overlayImageRequests.get())
            server.overlay = server.overlayConfig("/overlay/park-2.png")
            repository.loadOverlay()
            image.delete()
            repository.loadOverlay()
            // Three downloads in all: the first one, the new URL park-2, and the deleted file.
            assertEquals(3, server.overlayImageRequests.get())
        }
    }

    @Test
    fun aFailedDownloadOfANewOverlayImageKeepsTheCachedPairAndIsTriedAgain() {
        runBlocking {
            repository.loadOverlay()
            server.overlay = server.overlayConfig("/overlay/park-2.png")
            // Only park-2's image now answers 503. That answer is returned before the counter is
            // touched, so it is not counted.
            server.failingPaths = Regex("/overlay/park-2.png")
            assertNotNull(repository.loadOverlay())
            server.failingPaths = null
            repository.loadOverlay()
            // Two successful downloads: park-1 first, then park-2 on the call after the failed
            // one.
            assertEquals(2, server.overlayImageRequests.get())
        }
    }

    @Test
    fun withNoOverlayOnTheServerBothCachedFilesGo() {
        runBlocking {
            repository.loadOverlay()
            // From now on api/overlay answers with the JSON null.
            server.overlay = null
            assertNull(repository.loadOverlay())
        }
        // Both cache files are deleted from the cache dir.
        assertFalse(File(app.cacheDir, "overlay_config.json").exists() || File(app.cacheDir, "overlay_image.cache").exists())
    }

    @Test
    fun offlineTheCachedOverlayIsUsed() {
        runBlocking {
            val online = repository.loadOverlay()!!
            server.shutdown()
            // With the connection refused, the cached config comes back equal to the one loaded
            // online.
            assertEquals(online, repository.loadOverlay())
        }
    }
}
