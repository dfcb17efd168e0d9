/*
 * Signs users in and out and checks sessions, keeping the server's auth_token cookie value in
 * TokenRepository. login saves that value, logout clears it, and isLoggedIn and validateSession
 * read it, the latter also querying me() on the server.
 */
package com.taldavo.data.repository

import com.taldavo.data.api.ApiService
import com.taldavo.data.api.models.LoginRequest
import javax.inject.Inject
import javax.inject.Singleton
import okhttp3.OkHttpClient

@Singleton
class AuthRepository @Inject constructor(
    private val api: ApiService,
    private val tokenRepository: TokenRepository,
    private val okHttpClient: OkHttpClient,
    private val baseUrl: String
) {
    suspend fun login(username: String, password: String): Result<Unit> {
        return try {
            val response = api.login(LoginRequest(username, password))
            // For a header auth_token=abc; Path=/ the chain below yields abc.
            if (response.isSuccessful) {
                // Extract auth_token cookie value from Set-Cookie header
                val cookieValue = response.headers()
                    .values("Set-Cookie")
                    .firstOrNull { it.startsWith("auth_token=") }
                    ?.split(";")
                    ?.firstOrNull()
                    ?.removePrefix("auth_token=")

                // A successful response without such a cookie still returns success and keeps any
                // earlier stored token.
                if (cookieValue != null) {
                    tokenRepository.saveToken(cookieValue)
                }
                Result.success(Unit)
            } else {
                Result.failure(Exception("Неверный логин или пароль"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun logout() {
        tokenRepository.clearToken()
    }

    suspend fun isLoggedIn(): Boolean = tokenRepository.getToken() != null

    /**
     * With no stored token this returns false without a network call; otherwise it is true only
     * for a successful me() response with a body.
     */
    suspend fun validateSession(): Boolean {
        if (tokenRepository.getToken() == null) return false
        return try {
            val response = api.me()
            response.isSuccessful && response.body() != null
        } catch (_: Exception) {
            // On failure, fall back to whether a token is still stored
            tokenRepository.getToken() != null
        }
    }
}
