/*
 * Checks which screen the app opens on when its stored session is accepted, rejected or cannot be
 * checked. It also drives login and logout, both through the screens and through the
 * AuthRepository held by LoginViewModel.
 */
package com.taldavo

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.taldavo.data.repository.AuthRepository
import com.taldavo.ui.login.LoginViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The splash's session check, login and logout. */
class StartAndLoginTest : AppHarness() {

    @Test
    fun withNoTokenStoredTheAppOpensOnTheLoginScreen() {
        launch()
        waitFor("Вход")
    }

    /**
     * Signs in and closes the activity, so the next launch decides from the stored session after
     * between has changed the server.
     */
    private fun relaunchAfterSignIn(between: () -> Unit) {
        signIn().use { waitFor("Список") }
        between()
        launch()
    }

    @Test
    fun aSessionTheServerAcceptsOpensTheMainScreen() {
        relaunchAfterSignIn {}
        waitFor("Список")
    }

    @Test
    fun aSessionTheServerRejectsOpensTheLoginScreen() {
        // With its tokens forgotten, the server answers 401 to the stored cookie.
        relaunchAfterSignIn { server.tokens.clear() }
        waitFor("Вход")
    }

    @Test
    fun aStoredSessionOpensTheMainScreenWhenTheServerIsUnreachable() {
        relaunchAfterSignIn { server.shutdown() }
        waitFor("Список")
    }

    private fun authRepository(): AuthRepository {
        lateinit var repository: AuthRepository
        // The login screen's ViewModel, taken from the activity's ViewModelProvider, with its
        // private authRepository field read by reflection.
        launch().onActivity { repository = ViewModelProvider(it)[LoginViewModel::class.java].field("authRepository") }
        return repository
    }

    @Test
    fun loginStoresTheCookieAndSendsItOnLaterCalls() {
        signIn()
        waitFor("Список")
        val auth = authRepository()
        runBlocking { assertTrue(auth.isLoggedIn() && auth.validateSession()) }
    }

    @Test
    fun logoutClearsTheToken() {
        signIn()
        waitFor("Список")
        val auth = authRepository()
        runBlocking {
            auth.logout()
            assertFalse(auth.isLoggedIn())
        }
    }

    @Test
    fun aWrongPasswordOrEmptyFieldsShowTheServersRefusal() {
        signIn(password = "wrong").use { waitFor("Неверный логин или пароль") }
        launch().use {
            waitFor("Вход")
            compose.onNodeWithText("Войти").performClick()
            waitFor("Неверный логин или пароль")
        }
    }

    @Test
    fun aNetworkFailureShowsItsMessage() {
        server.shutdown()
        signIn()
        // The text of the refused connection is expected on screen as it is.
        waitFor("Failed to connect", substring = true)
    }
}
