/*
 * Base class for the app's Robolectric tests. Before each test it starts StandInServer, sets up
 * WorkManager's test instance with the app's own worker factory and a main-thread task executor,
 * and empties FileProvider's static root cache. After each test it shuts the server down.
 * Subclasses then launch MainActivity, sign in through the login screen, reach the PlantRepository
 * that the worker factory injects into SyncWorker, and build rows with plant. The top-level
 * helpers read private fields, draw a window into a bitmap and list a view tree.
 */
package com.taldavo

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.Configuration
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.taldavo.data.db.entities.PendingPlant
import com.taldavo.data.repository.PlantRepository
import com.taldavo.data.sync.SyncWorker
import com.taldavo.standin.StandInServer
import java.util.concurrent.Executor
import java.util.concurrent.Future
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Each test: the server stand-in started and WorkManager set on the app's own HiltWorkerFactory
 * before anything runs; the app itself (its Application, Hilt graph, activity) is the real one.
 */
@OptIn(ExperimentalTestApi::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(AndroidJUnit4::class)
abstract class AppHarness {
    /**
     * An empty rule launches nothing itself: each test opens MainActivity through launch or
     * signIn, and the rule finds whatever Compose content that activity shows.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    lateinit var server: StandInServer
    /**
     * A getter rather than a stored value, so every read gives the Application of the test now
     * running.
     */
    val app: TaldavoApp get() = ApplicationProvider.getApplicationContext()

    @Before
    fun startStandIn() {
        server = StandInServer.start()
        // WorkManager's own tasks run on the main thread, as on a device its flows reach Compose there:
        // the test's recomposer would otherwise recompose on whichever thread a worker reports from.
        val mainThread = Executor { if (Looper.myLooper() == Looper.getMainLooper()) it.run() else Handler(Looper.getMainLooper()).post(it) }
        val configuration = Configuration.Builder().setWorkerFactory(app.workerFactory).setTaskExecutor(mainThread).build()
        // Must run before anything calls WorkManager.getInstance, which from then on returns this
        // test instance.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, configuration)
        // FileProvider keeps its roots statically: the last test's app had another cache dir.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null).let { (it as MutableMap<*, *>).clear() }
    }

    @After
    fun stopStandIn() = server.shutdown()

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntilAtLeastOneExists(hasText(text, substring), 20_000)

    /** A WorkManager answer, awaited with the main thread left free to run WorkManager's own tasks. */
    fun <T> answer(future: Future<T>): T = future.also { compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); it.isDone } }.get()

    /** Signs in through the login screen as the stand-in's user. */
    fun signIn(password: String = server.users.values.first()): ActivityScenario<MainActivity> {
        val scenario = launch()
        waitFor("Вход")
        compose.onAllNodesWithText("Логин")[0].performTextInput(server.users.keys.first())
        compose.onAllNodesWithText("Пароль")[0].performTextInput(password)
        // Only clicks. The caller waits for the result, which is either the main screen's "Список"
        // or an error text.
        compose.onNodeWithText("Войти").performClick()
        return scenario
    }

    /** The app's PlantRepository singleton, as Hilt hands it to SyncWorker. */
    fun plantRepository(): PlantRepository =
        TestListenableWorkerBuilder<SyncWorker>(app).setWorkerFactory(app.workerFactory).build().field("plantRepository")

    /**
     * Every row gets the same coordinates, nursery and planting date, so tests vary only type,
     * creation time and photo. createdAt defaults to the current time, so tests that check order
     * pass explicit values such as 1_000 and 2_000.
     */
    fun plant(typeId: Int, typeName: String, createdAt: Long = System.currentTimeMillis(), photo: String? = null) =
        PendingPlant(
            plantTypeId = typeId, plantTypeName = typeName, lat = 45.0451, lng = 39.0354, plantedAt = "2020-01-01",
            nursery = "Зелёный сад", localPhotoPath = photo, photoUrl = null, createdAt = createdAt,
        )
}

/**
 * Looks only among the fields declared by the receiver's own class, not its superclasses, and
 * throws NoSuchFieldException when none has that name. The cast is unchecked, so a wrong T fails
 * only where the value is used.
 */
@Suppress("UNCHECKED_CAST")
fun <T> Any.field(name: String): T = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

/** The activity's window drawn as the screen shows it. */
fun draw(scenario: ActivityScenario<MainActivity>): Bitmap {
    lateinit var bitmap: Bitmap
    // onActivity runs the block on the main thread and returns after it, so bitmap is assigned
    // before it is returned.
    scenario.onActivity { activity ->
        val view = activity.window.decorView
        // Takes the decor view's current laid-out size; a view with zero width or height makes
        // createBitmap throw IllegalArgumentException.
        bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
    }
    return bitmap
}

/**
 * Pre-order, depth first: the view itself, then each child's subtree in child order. A view that
 * is not a ViewGroup gives a list of itself alone.
 */
fun View.descendants(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).descendants() } } ?: emptyList())
