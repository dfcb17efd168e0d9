/*
 * Hosts the whole app as one Compose navigation graph under a dark Material theme whose primary
 * colour is Green. Every launch starts at splash, which sends the user on to main or login once
 * the session check ends. Login then leads to main. Main pushes the add-plant form, which removes
 * itself again after a save.
 */
package com.taldavo

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.taldavo.ui.addplant.AddPlantScreen
import com.taldavo.ui.addplant.Green
import com.taldavo.ui.login.LoginScreen
import com.taldavo.ui.main.MainScreen
import com.taldavo.ui.splash.SplashScreen
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme(colorScheme = darkColorScheme(primary = Green)) {
                val navController = rememberNavController()
                NavHost(navController = navController, startDestination = "splash") {
                    composable("splash") {
                        SplashScreen(onSessionChecked = { valid ->
                            navController.navigate(if (valid) "main" else "login") {
                                // Removing splash from the back stack means Back from main or
                                // login leaves the app instead of returning to a check that has
                                // already finished.
                                popUpTo("splash") { inclusive = true }
                            }
                        })
                    }
                    composable("login") {
                        // popUpTo with inclusive drops login from the stack in the same way, so
                        // Back from main never reopens the sign-in card.
                        LoginScreen(onLoggedIn = {
                            navController.navigate("main") { popUpTo("login") { inclusive = true } }
                        })
                    }
                    composable("main") {
                        MainScreen(onAddPlant = { navController.navigate("add_plant") })
                    }
                    composable("add_plant") {
                        // popBackStack returns to main, the entry that pushed the form.
                        AddPlantScreen(onSaved = { navController.popBackStack() })
                    }
                }
            }
        }
    }
}
