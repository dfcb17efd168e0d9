/*
 * Tells Hilt how to build the app-wide objects. One Room database serves all the DAOs. In the
 * network chain, the OkHttpClient feeds Retrofit and Retrofit builds ApiService. The client
 * depends on TokenRepository, so each call reads the current token when it is sent, not once at
 * start-up.
 */
package com.taldavo.di

import android.content.Context
import androidx.room.Room
import com.taldavo.data.api.ApiService
import com.taldavo.data.db.AppDatabase
import com.taldavo.data.db.dao.CachedNurseryDao
import com.taldavo.data.db.dao.CachedPlantTypeDao
import com.taldavo.data.db.dao.PendingPlantDao
import com.taldavo.data.db.dao.PlantTypeColorDao
import com.taldavo.data.repository.TokenRepository
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@Module
@InstallIn(SingletonComponent::class)
object AppModule {
    private const val BASE_URL = "https://maps.example/"

    @Provides
    @Singleton
    fun provideDatabase(@ApplicationContext context: Context): AppDatabase =
        Room.databaseBuilder(context, AppDatabase::class.java, "taldavo.db").build()

    /**
     * The DAO providers are unscoped, but each one is fetched from the single database instance,
     * so they all work on one database.
     */
    @Provides
    fun providePendingPlantDao(db: AppDatabase): PendingPlantDao = db.pendingPlantDao()

    @Provides
    fun provideCachedPlantTypeDao(db: AppDatabase): CachedPlantTypeDao = db.cachedPlantTypeDao()

    @Provides
    fun provideCachedNurseryDao(db: AppDatabase): CachedNurseryDao = db.cachedNurseryDao()

    @Provides
    fun providePlantTypeColorDao(db: AppDatabase): PlantTypeColorDao = db.plantTypeColorDao()

    /**
     * Binds an unqualified String, so any String injected from this graph receives the base url.
     */
    @Provides
    fun provideBaseUrl(): String = BASE_URL

    /**
     * Every call carries the stored auth_token cookie, once login has saved one.
     */
    @Provides
    @Singleton
    fun provideOkHttpClient(tokenRepository: TokenRepository): OkHttpClient =
        OkHttpClient.Builder()
            .addInterceptor { chain ->
                val token = tokenRepository.getToken()
                // With no saved token, the request goes out unchanged. Otherwise header replaces
                // any Cookie header already set, so auth_token is the only cookie sent.
                val request = if (token == null) chain.request()
                              else chain.request().newBuilder().header("Cookie", "auth_token=$token").build()
                chain.proceed(request)
            }
            .build()

    @Provides
    @Singleton
    fun provideRetrofit(okHttpClient: OkHttpClient): Retrofit =
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

    @Provides
    @Singleton
    fun provideApiService(retrofit: Retrofit): ApiService = retrofit.create(ApiService::class.java)
}
