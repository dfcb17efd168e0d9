/*
 * A nursery as the server lists it, with its numeric id and display name.
 */
package com.taldavo.data.api.models

data class Nursery(
    val id: Int,
    val name: String,
)
