/*
 * Drives the add-plant form through the whole app under Robolectric. Each test signs in, waits for
 * the main screen, opens the form and then acts as a user would, while shadows fake the location,
 * the camera reply and the permission grants. The checks use visible texts and, for sends, what
 * the test server recorded in plants and photos. Time moves by idling the main looper, so the
 * form's delays pass without real waiting.
 */
package com.taldavo

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.work.WorkManager
import com.taldavo.data.sync.SyncWorker
import com.taldavo.ui.addplant.AddPlantViewModel
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.osmdroid.views.MapView
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog

/** The add-plant form, from the main screen's "+" button. */
class AddPlantTest : AppHarness() {
    /**
     * The two permissions the form asks for together; granting them up front lets location and
     * camera run without a prompt.
     */
    private val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA)

    /**
     * Opens the form and returns the running scenario. With granted set to false the permissions
     * stay denied, which the permission test needs in order to see them requested.
     */
    private fun form(granted: Boolean = true): ActivityScenario<MainActivity> {
        if (granted) shadowOf(app).grantPermissions(*permissions)
        return signIn().also {
            // Waiting for the main screen first makes sure the add button exists before it is
            // clicked.
            waitFor("Список")
            compose.onNodeWithContentDescription("Добавить растение").performClick()
            waitFor("Новое растение")
        }
    }

    /**
     * Counts the matching nodes instead of asserting on them, so a missing text yields true and
     * does not fail the test.
     */
    private fun absent(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()

    /**
     * Advances the paused main looper by this much virtual time and runs every task that falls due
     * within it.
     */
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun gpsFix() {
        compose.onNodeWithText("Получить GPS координаты").performClick()
        compose.waitForIdle()
        // The location is simulated only after the button press, so the form already has a live
        // request to receive it. It carries current wall-clock and elapsed-realtime stamps, as a
        // real reading would.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 45.046
            longitude = 39.036
            accuracy = 7.4f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        // Coordinates show with six decimals, so 45.046 reads as 45.046000.
        waitFor("45.046000, 39.036000")
    }

    private fun typeSearch(prefix: String) {
        compose.onNodeWithText("Выберите вид...").performClick()
        compose.onNodeWithText("Первые буквы названия...").performTextInput(prefix)
        // The 300 ms idle lets the search run and its suggestions appear before the test looks for
        // them.
        idle(300)
    }

    /** The camera app's part; with [recreated] the activity is recreated while the camera is open. */
    private fun shoot(scenario: ActivityScenario<MainActivity>, button: String, result: Int, recreated: Boolean = false) {
        compose.onNodeWithText(button).performScrollTo().performClick()
        lateinit var started: ShadowActivity.IntentForResult
        // The camera intent is captured before any recreate, so its request code and output uri
        // stay available to the test.
        scenario.onActivity { started = shadowOf(it).nextStartedActivityForResult }
        // Recreating while the camera is open stands for the system destroying the activity behind
        // the camera app; the result then goes to the new activity.
        if (recreated) scenario.recreate()
        scenario.onActivity { activity ->
            val uri = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
            assertEquals("com.taldavo.fileprovider", uri.authority)
            // Only a successful shot writes an 8 by 8 JPEG to the uri; a cancelled one leaves it
            // untouched.
            if (result == Activity.RESULT_OK) activity.contentResolver.openOutputStream(uri)!!.use {
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
            }
            // Dispatching through the registry with the captured request code reaches the form's
            // launcher just as a camera reply would.
            activity.activityResultRegistry.dispatchResult(started.requestCode, result, Intent())
        }
    }

    @Test
    fun aGpsFixShowsWithItsAccuracyAndTheClearButtonEmptiesThePoint() {
        form()
        gpsFix()
        // The accuracy of 7.4 m shows rounded to whole metres, as ±7 м.
        waitFor("Точность: ±7 м")
        compose.onNodeWithContentDescription("Очистить").performClick()
        waitFor("Получить GPS координаты")
        assertTrue(absent("45.046000, 39.036000"))
    }

    @Test
    fun withNoFixTheGpsCardShowsTheError() {
        form()
        compose.onNodeWithText("Получить GPS координаты").performClick()
        // Sixteen seconds of looper time pass with no location simulated, after which the error
        // text must show.
        idle(16_000)
        waitFor("Не удалось получить координаты")
    }

    @Test
    fun withoutThePermissionsTheGpsButtonAsksForThem() {
        val scenario = form(granted = false)
        compose.onNodeWithText("Получить GPS координаты").performClick()
        compose.waitForIdle()
        // Both permissions must be asked for in one request, in this order.
        scenario.onActivity { assertEquals(permissions.toList(), shadowOf(it).lastRequestedPermission.requestedPermissions.toList()) }
    }

    @Test
    fun aDoubleTapOnThePickerMapSetsThePointAndClosesIt() {
        form()
        compose.onNodeWithText("Выбрать на карте").performClick()
        waitFor("Дважды нажмите чтобы выбрать место")
        // The picker opens in a dialog, so its MapView is looked up among the dialog window's
        // views; single fails unless there is exactly one.
        val map = ShadowDialog.getLatestDialog().window!!.decorView.descendants().filterIsInstance<MapView>().single()
        val time = SystemClock.uptimeMillis()
        // Handed to the map's overlays as the map hands them touches; the map's own zoom on a
        // double tap would keep the test from ever idling.
        for ((action, at) in listOf(MotionEvent.ACTION_DOWN to 0, MotionEvent.ACTION_UP to 30, MotionEvent.ACTION_DOWN to 100, MotionEvent.ACTION_UP to 130)) {
            // Each tap's DOWN and UP share that tap's own down time. The events at 0 and 30 ms use
            // time, and those at 100 and 130 ms use time plus 100. Together they make two 30 ms
            // taps, 100 ms apart, at the map's centre.
            val down = if (at < 100) time else time + 100
            map.overlayManager.onTouchEvent(MotionEvent.obtain(down, time + at, action, map.width / 2f, map.height / 2f, 0), map)
        }
        idle(500)
        waitFor("Выбрано на карте")
        assertTrue(absent("Дважды нажмите чтобы выбрать место"))
    }

    @Test
    fun aPrefixListsTheMatchingCachedTypesAndPickingOneSelectsIt() {
        form()
        typeSearch("Д")
        compose.onNodeWithText("Дуб черешчатый").performClick()
        waitFor("Дуб черешчатый")
        // The type's name stays on the form, and the missing search hint shows the dialog has
        // closed.
        assertTrue(absent("Первые буквы названия..."))
    }

    @Test
    fun aTypeThatIsNotFoundIsCreatedOnTheServerAndSelected() {
        form()
        typeSearch("Ясень")
        waitFor("Тип не найден")
        compose.onNodeWithText("Добавить новый тип").performClick()
        compose.onNodeWithText("Создать").performClick()
        waitFor("Ясень")
        // The new type is created from the typed text, so the server must now hold a type named
        // exactly Ясень.
        assertTrue(server.plantTypes.any { it["name"].asString == "Ясень" })
    }

    @Test
    fun aCancelledTypeSearchStartsAfreshWhenTheDialogReopens() {
        form()
        typeSearch("Д")
        compose.onNodeWithText("Отмена").performClick()
        compose.onNodeWithText("Выберите вид...").performClick()
        // Reopening must show the empty-query prompt and none of the results from the cancelled
        // search.
        waitFor("Введите первые буквы названия...")
        assertTrue(absent("Тип не найден"))
    }

    @Test
    fun aBlankQueryClearsTheTypeSuggestions() {
        val scenario = form()
        lateinit var viewModel: AddPlantViewModel
        scenario.onActivity { viewModel = ViewModelProvider(it)[AddPlantViewModel::class.java] }
        viewModel.searchPlantTypes("Д")
        // waitUntil polls the condition, and each poll idles 50 ms so the search on the looper can
        // finish.
        compose.waitUntil(10_000) { idle(50); viewModel.uiState.value.plantTypeSuggestions.isNotEmpty() }
        // A lone space counts as blank, so the suggestions must empty again.
        viewModel.searchPlantTypes(" ")
        compose.waitUntil(10_000) { idle(50); viewModel.uiState.value.plantTypeSuggestions.isEmpty() }
    }

    @Test
    fun theYearPickerSetsTheYearAndTheClearButtonRemovesIt() {
        form()
        compose.onNodeWithText("Выберите год...").performClick()
        compose.onNodeWithText("2020").performClick()
        waitFor("2020")
        compose.onNodeWithContentDescription("Сбросить").performClick()
        waitFor("Выберите год...")
    }

    @Test
    fun typingShowsMatchingNurseriesPickingOneFillsTheFieldAndClearingEmptiesIt() {
        form()
        compose.onNodeWithText("Введіть назву питомника...").performTextInput("Куб")
        idle(300)
        compose.onNodeWithText("Кубанский питомник").performScrollTo().performClick()
        compose.onNode(hasSetTextAction() and hasText("Кубанский питомник")).assertExists()
        // Exactly one node with the name means the suggestion list closed after the pick and only
        // the field holds it.
        assertEquals(1, compose.onAllNodesWithText("Кубанский питомник").fetchSemanticsNodes().size)
        compose.onNodeWithContentDescription("Очистить").performClick()
        compose.onNode(hasSetTextAction() and hasText("Введіть назву питомника...")).assertExists()
    }

    @Test
    fun theCameraPhotoIsAddedKeptWhenARetakeIsCancelledAndRemoved() {
        val scenario = form()
        shoot(scenario, "Сделать фото", Activity.RESULT_OK)
        waitFor("Фото добавлено")
        // A cancelled retake must keep the earlier photo, so "Фото добавлено" still shows.
        shoot(scenario, "Переснять", Activity.RESULT_CANCELED)
        waitFor("Фото добавлено")
        compose.onNodeWithText("Удалить").performClick()
        waitFor("Сделать фото")
    }

    @Test
    fun aPhotoTakenWhileTheActivityIsRecreatedIsTheOneSent() {
        val scenario = form()
        gpsFix()
        shoot(scenario, "Сделать фото", Activity.RESULT_OK, recreated = true)
        waitFor("Фото добавлено")
        typeSearch("Д")
        compose.onNodeWithText("Дуб черешчатый").performClick()
        compose.onNodeWithText("Сохранить").performScrollTo().performClick()
        waitFor("Отправлено")
        // Only one photo reached the server, and its key must be the photo_url of the one plant
        // sent, the photo shot across the recreation.
        assertEquals(server.photos.keys.single(), server.plants.single()["photo_url"].asString)
    }

    @Test
    fun saveIsEnabledByAPointAndATypeThenStoresSendsAndQueuesThePlant() {
        val scenario = form()
        // Save starts disabled and stays disabled with only a type chosen; the GPS point added
        // later is what enables it.
        compose.onNodeWithText("Сохранить").assertIsNotEnabled()
        typeSearch("Д")
        compose.onNodeWithText("Дуб черешчатый").performClick()
        compose.onNodeWithText("Сохранить").assertIsNotEnabled()
        gpsFix()
        compose.onNodeWithText("Выберите год...").performClick()
        compose.onNodeWithText("2020").performClick()
        compose.onNodeWithText("Введіть назву питомника...").performTextInput("Мой сад")
        shoot(scenario, "Сделать фото", Activity.RESULT_OK)
        compose.onNodeWithText("Сохранить").performScrollTo().assertIsEnabled().performClick()
        waitFor("Отправлено")
        compose.onNodeWithText("Дуб черешчатый").assertExists()
        val sent = server.plants.single()
        // The year 2020 from the picker is sent as planted_at 2020-01-01, and the typed nursery
        // text is sent as it stands.
        assertEquals(listOf("Мой сад", "2020-01-01", server.photos.keys.single()), listOf("nursery", "planted_at", "photo_url").map { sent[it].asString })
        // A sync job must also have been queued; WorkManager tags each request with its worker's
        // class name, which is what this looks up.
        assertTrue(answer(WorkManager.getInstance(app).getWorkInfosByTag(SyncWorker::class.java.name)).isNotEmpty())
    }

    @Test
    fun withTheServerDownTheSavedPlantShowsAsNotSentWithTheError() {
        form()
        typeSearch("Д")
        compose.onNodeWithText("Дуб черешчатый").performClick()
        gpsFix()
        // Shutting the server after the location is set makes the send fail. The form must then
        // show the connection error after its "Не отправлено" label, so only part of the text is
        // matched.
        server.shutdown()
        compose.onNodeWithText("Сохранить").performScrollTo().performClick()
        waitFor("Не отправлено: Failed to connect", substring = true)
    }
}
