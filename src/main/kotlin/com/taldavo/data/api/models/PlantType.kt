/*
 * Plant type value; description and archived default when omitted at construction.
 */
package com.taldavo.data.api.models

data class PlantType(
    val id: Int,
    val name: String,
    val description: String? = null,
    val archived: Boolean = false,
)
