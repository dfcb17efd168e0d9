/*
 * Assembles PlantRepository from seven providers: the API service, an HTTP client, four database
 * access objects and an Android Context. get() asks each provider for a value in field order and
 * passes all seven to newInstance, which forwards them by position to the PlantRepository
 * constructor. The two create overloads differ only in whether the incoming providers are
 * javax.inject ones, which are adapted first, or already of the dagger.internal type. Nothing is
 * held here except the providers, so each get() call builds a new repository. Whether the
 * dependencies themselves are shared depends on the providers passed in.
 */
package com.taldavo.data.repository;

import android.content.Context;

import com.taldavo.data.api.ApiService;
import com.taldavo.data.db.dao.CachedNurseryDao;
import com.taldavo.data.db.dao.CachedPlantTypeDao;
import com.taldavo.data.db.dao.PendingPlantDao;
import com.taldavo.data.db.dao.PlantTypeColorDao;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

import okhttp3.OkHttpClient;

public final class PlantRepository_Factory implements Factory<PlantRepository> {
  private final Provider<ApiService> apiProvider;

  private final Provider<OkHttpClient> okHttpClientProvider;

  private final Provider<PendingPlantDao> pendingPlantDaoProvider;

  private final Provider<CachedPlantTypeDao> cachedPlantTypeDaoProvider;

  private final Provider<CachedNurseryDao> cachedNurseryDaoProvider;

  private final Provider<PlantTypeColorDao> plantTypeColorDaoProvider;

  private final Provider<Context> contextProvider;

  public PlantRepository_Factory(Provider<ApiService> apiProvider,
      Provider<OkHttpClient> okHttpClientProvider, Provider<PendingPlantDao> pendingPlantDaoProvider,
      Provider<CachedPlantTypeDao> cachedPlantTypeDaoProvider,
      Provider<CachedNurseryDao> cachedNurseryDaoProvider,
      Provider<PlantTypeColorDao> plantTypeColorDaoProvider, Provider<Context> contextProvider) {
    this.apiProvider = apiProvider;
    this.okHttpClientProvider = okHttpClientProvider;
    this.pendingPlantDaoProvider = pendingPlantDaoProvider;
    this.cachedPlantTypeDaoProvider = cachedPlantTypeDaoProvider;
    this.cachedNurseryDaoProvider = cachedNurseryDaoProvider;
    this.plantTypeColorDaoProvider = plantTypeColorDaoProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public PlantRepository get() {
    // Each provider is called exactly once per get(), in declaration order; if any of them throws,
    // no repository is built and the exception propagates to the caller.
    return newInstance(apiProvider.get(), okHttpClientProvider.get(), pendingPlantDaoProvider.get(), cachedPlantTypeDaoProvider.get(), cachedNurseryDaoProvider.get(), plantTypeColorDaoProvider.get(), contextProvider.get());
  }

  /**
   * Used when the caller holds javax.inject providers; each of the seven is adapted with
   * Providers.asDaggerProvider before the constructor stores it.
   */
  public static PlantRepository_Factory create(javax.inject.Provider<ApiService> apiProvider,
      javax.inject.Provider<OkHttpClient> okHttpClientProvider,
      javax.inject.Provider<PendingPlantDao> pendingPlantDaoProvider,
      javax.inject.Provider<CachedPlantTypeDao> cachedPlantTypeDaoProvider,
      javax.inject.Provider<CachedNurseryDao> cachedNurseryDaoProvider,
      javax.inject.Provider<PlantTypeColorDao> plantTypeColorDaoProvider,
      javax.inject.Provider<Context> contextProvider) {
    return new PlantRepository_Factory(Providers.asDaggerProvider(apiProvider), Providers.asDaggerProvider(okHttpClientProvider), Providers.asDaggerProvider(pendingPlantDaoProvider), Providers.asDaggerProvider(cachedPlantTypeDaoProvider), Providers.asDaggerProvider(cachedNurseryDaoProvider), Providers.asDaggerProvider(plantTypeColorDaoProvider), Providers.asDaggerProvider(contextProvider));
  }

  /**
   * Takes dagger.internal providers as they are, so no adaptation happens on this path.
   */
  public static PlantRepository_Factory create(Provider<ApiService> apiProvider,
      Provider<OkHttpClient> okHttpClientProvider, Provider<PendingPlantDao> pendingPlantDaoProvider,
      Provider<CachedPlantTypeDao> cachedPlantTypeDaoProvider,
      Provider<CachedNurseryDao> cachedNurseryDaoProvider,
      Provider<PlantTypeColorDao> plantTypeColorDaoProvider, Provider<Context> contextProvider) {
    return new PlantRepository_Factory(apiProvider, okHttpClientProvider, pendingPlantDaoProvider, cachedPlantTypeDaoProvider, cachedNurseryDaoProvider, plantTypeColorDaoProvider, contextProvider);
  }

  /**
   * Static, so code that already holds concrete dependencies can build a repository without a
   * factory or providers; it adds no null checks of its own.
   */
  public static PlantRepository newInstance(ApiService api, OkHttpClient okHttpClient,
      PendingPlantDao pendingPlantDao, CachedPlantTypeDao cachedPlantTypeDao,
      CachedNurseryDao cachedNurseryDao, PlantTypeColorDao plantTypeColorDao, Context context) {
    return new PlantRepository(api, okHttpClient, pendingPlantDao, cachedPlantTypeDao, cachedNurseryDao, plantTypeColorDao, context);
  }
}
