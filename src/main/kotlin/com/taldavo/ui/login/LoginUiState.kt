/*
 * Immutable snapshot of the login screen: loading flag, optional error message, success flag.
 */
package com.taldavo.ui.login

data class LoginUiState(
    val isLoading: Boolean = false,
    val error: String? = null,
    val success: Boolean = false
)
