/*
 * Draws the sign-in card and hands the typed username and password to LoginViewModel.login. Every
 * result comes back through the view model's uiState: an error line, a disabled and spinning
 * button while loading, and a call to onLoggedIn once success becomes true. The two field texts
 * are held with remember in this composable. They survive recomposition but not a recreation of
 * the activity.
 */
package com.taldavo.ui.login

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.taldavo.ui.addplant.GreenButton
import com.taldavo.ui.addplant.TextPrimary
import com.taldavo.ui.components.AppTextField

@Composable
fun LoginScreen(
    onLoggedIn: () -> Unit,
    viewModel: LoginViewModel = hiltViewModel()
) {
    val uiState by viewModel.uiState.collectAsState()
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }

    // Keyed on success, the effect re-runs only when the flag changes, so onLoggedIn fires when it
    // turns true and not on every recomposition. MainActivity's navigation then removes this
    // screen from the stack.
    LaunchedEffect(uiState.success) {
        if (uiState.success) onLoggedIn()
    }

    Box(
        modifier = Modifier.fillMaxSize().background(Color(0xFF0F172A)),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(24.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(Color(0xFF1E293B))
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("Вход", style = TextStyle(color = TextPrimary, fontSize = 22.sp, fontWeight = FontWeight.SemiBold))
            AppTextField(value = username, onValueChange = { username = it }, placeholder = "Логин")
            AppTextField(
                value = password,
                onValueChange = { password = it },
                placeholder = "Пароль",
                visualTransformation = PasswordVisualTransformation()
            )
            // A null error draws nothing, so the card grows by a line only when there is a
            // message.
            uiState.error?.let { err ->
                Text(err, style = TextStyle(color = Color(0xFFEF4444), fontSize = 13.sp))
            }
            // Disabling the button while isLoading is true keeps a second tap from starting
            // another login before the first one answers.
            GreenButton(
                text = "Войти",
                onClick = { viewModel.login(username, password) },
                loading = uiState.isLoading,
                enabled = !uiState.isLoading
            )
        }
    }
}
