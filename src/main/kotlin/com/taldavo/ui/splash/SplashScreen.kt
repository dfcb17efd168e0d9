/*
 * Shows a logo and a spinner while SplashViewModel checks the stored session, then passes on the
 * answer once sessionValid changes from null to true or false.
 */
package com.taldavo.ui.splash

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.taldavo.ui.addplant.Green

/**
 * Shown while the stored session is checked; reports whether it is valid once the check is done.
 */
@Composable
fun SplashScreen(
    onSessionChecked: (valid: Boolean) -> Unit,
    viewModel: SplashViewModel = hiltViewModel()
) {
    val sessionValid by viewModel.sessionValid.collectAsState()

    // Keying the effect on the value means the null start does nothing and the callback runs again
    // only on a later change. MainActivity pops splash on the first call, so in practice the
    // callback runs once.
    LaunchedEffect(sessionValid) {
        sessionValid?.let(onSessionChecked)
    }

    Box(
        modifier = Modifier.fillMaxSize().background(Color(0xFF0F172A)),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text("🌱", fontSize = 64.sp)
            Spacer(Modifier.height(16.dp))
            CircularProgressIndicator(color = Green)
        }
    }
}
