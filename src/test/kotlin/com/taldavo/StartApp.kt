/*
 * Walks the app through login, the main list, the map and the add-plant screen against a freshly
 * started StandInServer. At each stop it saves the window as a PNG and prints every text in the
 * Compose tree. Each step clicks, waits for a text that only the next screen shows, then settles
 * so background work and recomposition finish before the picture is taken.
 */
package com.taldavo

import android.graphics.Bitmap
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.taldavo.standin.StandInServer
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: the app under Robolectric against the server stand-in, signed in
 * as a stand-in user; each screen it reaches is saved to target/screens/ and its texts printed.
 * Not a test: surefire runs it only when asked by name.
 */
@OptIn(ExperimentalTestApi::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(AndroidJUnit4::class)
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun run() {
        val server = StandInServer.start()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitUntilAtLeastOneExists(hasText("Вход"), 10_000)
            screen(scenario, "1-login")

            // The first user of the server and its password.
            val (user, password) = server.users.entries.first()
            compose.onAllNodesWithText("Логин")[0].performTextInput(user)
            compose.onAllNodesWithText("Пароль")[0].performTextInput(password)
            compose.onNodeWithText("Войти").performClick()
            compose.waitUntilAtLeastOneExists(hasText("Список"), 10_000)
            settle(compose)
            screen(scenario, "2-main-list")

            compose.onNodeWithText("Карта").performClick()
            // osmdroid asks for tiles when drawn and fetches them on its own threads: draw until
            // they have come.
            repeat(100) { if (server.tileRequests.get() < 6) { draw(scenario); settle(compose) } }
            // A few more rounds after the tiles came, so that what arrived gets drawn.
            repeat(5) { draw(scenario); settle(compose) }
            screen(scenario, "3-main-map")

            compose.onNodeWithContentDescription("Добавить растение").performClick()
            compose.waitUntilAtLeastOneExists(hasText("Новое растение"), 10_000)
            settle(compose)
            screen(scenario, "4-add-plant")
        }
        // Stopped only after the activity has closed.
        server.shutdown()
    }

    private fun settle(compose: ComposeTestRule) {
        // The pause lets other threads move on, idling runs what they posted to the main looper,
        // and then Compose is waited for.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitForIdle()
    }

    private fun screen(scenario: ActivityScenario<MainActivity>, name: String) {
        // Relative to the working directory; missing folders are created.
        val file = File("target/screens/$name.png").apply { parentFile!!.mkdirs() }
        // PNG is lossless, so the quality of 100 has no effect.
        file.outputStream().use { draw(scenario).compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== $name (${file.path})")
        // The unmerged tree yields each text node on its own. A node's Text is a list, hence
        // flatMap.
        val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
        println(texts.joinToString(" | "))
    }
}
