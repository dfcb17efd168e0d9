package com.taldavo.data.api.models

/**
 * The reply to a photo upload: the url under which the server keeps the photo.
 */
data class UploadResponse(
    val url: String,
)
