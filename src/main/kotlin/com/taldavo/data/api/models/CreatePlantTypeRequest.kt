/*
 * The body sent to create a new plant type by name, with an optional description.
 */
package com.taldavo.data.api.models

data class CreatePlantTypeRequest(
    val name: String,
    val description: String?,
)
