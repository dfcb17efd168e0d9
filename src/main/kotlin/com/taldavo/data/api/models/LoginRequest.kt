/*
 * The credentials sent to api/login, which Gson serialises under the field names username and
 * password.
 */
package com.taldavo.data.api.models

data class LoginRequest(
    val username: String,
    val password: String,
)
