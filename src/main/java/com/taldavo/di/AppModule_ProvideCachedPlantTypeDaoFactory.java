/*
 * Supplies CachedPlantTypeDao. get() fetches an AppDatabase from its provider and routes it
 * through the static provideCachedPlantTypeDao, which asks AppModule.INSTANCE for the DAO. The two
 * create overloads differ only in whether they adapt javax.inject providers first.
 */
package com.taldavo.di;

import com.taldavo.data.db.AppDatabase;
import com.taldavo.data.db.dao.CachedPlantTypeDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class AppModule_ProvideCachedPlantTypeDaoFactory implements Factory<CachedPlantTypeDao> {
  private final Provider<AppDatabase> dbProvider;

  public AppModule_ProvideCachedPlantTypeDaoFactory(Provider<AppDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public CachedPlantTypeDao get() {
    return provideCachedPlantTypeDao(dbProvider.get());
  }

  public static AppModule_ProvideCachedPlantTypeDaoFactory create(
      javax.inject.Provider<AppDatabase> dbProvider) {
    return new AppModule_ProvideCachedPlantTypeDaoFactory(Providers.asDaggerProvider(dbProvider));
  }

  public static AppModule_ProvideCachedPlantTypeDaoFactory create(Provider<AppDatabase> dbProvider) {
    return new AppModule_ProvideCachedPlantTypeDaoFactory(dbProvider);
  }

  /**
   * A null result from the module fails at once with a NullPointerException from
   * checkNotNullFromProvides rather than being handed on to dependents.
   */
  public static CachedPlantTypeDao provideCachedPlantTypeDao(AppDatabase db) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideCachedPlantTypeDao(db));
  }
}
