/*
 * Starts the session check as soon as the view model is created, inside viewModelScope. It
 * publishes the answer from AuthRepository.validateSession as a read-only StateFlow that the
 * splash screen observes.
 */
package com.taldavo.ui.splash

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
class SplashViewModel @Inject constructor(
    private val authRepository: AuthRepository
) : ViewModel() {

    // Null until the stored session has been checked.
    private val _sessionValid = MutableStateFlow<Boolean?>(null)
    val sessionValid: StateFlow<Boolean?> = _sessionValid.asStateFlow()

    init {
        // Because this runs in init, a configuration change that keeps the same view model does
        // not start a second check.
        viewModelScope.launch { _sessionValid.value = authRepository.validateSession() }
    }
}
