/*
 * Reads, writes and removes one string in a private preferences file named auth. The HTTP client
 * reads it on every request, so a saved or cleared token takes effect on the next call.
 */
package com.taldavo.data.repository

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Keeps the auth_token cookie value in SharedPreferences, so a session survives restarts.
 */
@Singleton
class TokenRepository @Inject constructor(
    @ApplicationContext context: Context
) {
    private val prefs = context.getSharedPreferences("auth", Context.MODE_PRIVATE)

    fun getToken(): String? = prefs.getString(KEY_TOKEN, null)

    fun saveToken(token: String) {
        // apply writes to disk in the background, but the in-memory value changes at once, so a
        // following getToken already sees the new token.
        prefs.edit().putString(KEY_TOKEN, token).apply()
    }

    fun clearToken() {
        prefs.edit().remove(KEY_TOKEN).apply()
    }

    private companion object {
        const val KEY_TOKEN = "auth_token"
    }
}
