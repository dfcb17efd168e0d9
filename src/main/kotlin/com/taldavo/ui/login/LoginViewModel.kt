/*
 * Runs a login attempt through the injected auth repository and publishes its progress as a
 * read-only state flow. Each call first emits a loading state, then replaces it whole with a
 * success or an error state, so the flags are never combined.
 */
package com.taldavo.ui.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.taldavo.data.repository.AuthRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class LoginViewModel @Inject constructor(
    private val authRepository: AuthRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(LoginUiState())
    val uiState: StateFlow<LoginUiState> = _uiState.asStateFlow()

    fun login(username: String, password: String) {
        viewModelScope.launch {
            _uiState.value = LoginUiState(isLoading = true)
            val result = authRepository.login(username, password)
            _uiState.value = if (result.isSuccess) {
                LoginUiState(success = true)
            } else {
                // A failure without a message falls back to the fixed Russian text.
                LoginUiState(error = result.exceptionOrNull()?.message ?: "Ошибка")
            }
        }
    }
}
