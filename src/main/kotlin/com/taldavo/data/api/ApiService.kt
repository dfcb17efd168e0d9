/*
 * Describes the server endpoints as Retrofit suspend calls. Saving a plant takes two of them in
 * order: uploadPhoto's reply gives the url that createPlant later sends as photo_url.
 */
package com.taldavo.data.api

import com.google.gson.JsonObject
import com.taldavo.data.api.models.CreatePlantRequest
import com.taldavo.data.api.models.CreatePlantTypeRequest
import com.taldavo.data.api.models.LoginRequest
import com.taldavo.data.api.models.Nursery
import com.taldavo.data.api.models.Plant
import com.taldavo.data.api.models.PlantType
import com.taldavo.data.api.models.UploadResponse
import okhttp3.MultipartBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

/**
 * The server's API under api/. Calls after login carry the auth_token cookie, which the
 * OkHttpClient adds.
 */
interface ApiService {
    /** On success the reply sets the auth_token cookie. */
    @POST("api/login")
    suspend fun login(@Body request: LoginRequest): Response<Unit>

    /**
     * Returns a Response instead of just the body, so the caller can read the status code, such as
     * a rejected cookie, without an exception.
     */
    @GET("api/me")
    suspend fun me(): Response<JsonObject>

    /**
     * Calls that return a body directly throw HttpException on a non-2xx reply, so their callers
     * must catch failures themselves.
     */
    @GET("api/plant-types")
    suspend fun getPlantTypes(): List<PlantType>

    @POST("api/plant-types")
    suspend fun createPlantType(@Body request: CreatePlantTypeRequest): PlantType

    @GET("api/nurseries")
    suspend fun getNurseries(): List<Nursery>

    @Multipart
    @POST("api/photos")
    suspend fun uploadPhoto(@Part photo: MultipartBody.Part): UploadResponse

    @POST("api/plants")
    suspend fun createPlant(@Body request: CreatePlantRequest): Plant
}
