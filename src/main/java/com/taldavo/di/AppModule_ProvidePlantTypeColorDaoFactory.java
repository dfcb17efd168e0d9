/*
 * Supplies PlantTypeColorDao. Each get() fetches an AppDatabase from the provider and passes it to
 * the static providePlantTypeColorDao, which obtains the DAO from the shared AppModule.INSTANCE.
 * The create overloads accept javax.inject or dagger.internal providers.
 */
package com.taldavo.di;

import com.taldavo.data.db.AppDatabase;
import com.taldavo.data.db.dao.PlantTypeColorDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class AppModule_ProvidePlantTypeColorDaoFactory implements Factory<PlantTypeColorDao> {
  private final Provider<AppDatabase> dbProvider;

  public AppModule_ProvidePlantTypeColorDaoFactory(Provider<AppDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public PlantTypeColorDao get() {
    return providePlantTypeColorDao(dbProvider.get());
  }

  public static AppModule_ProvidePlantTypeColorDaoFactory create(
      javax.inject.Provider<AppDatabase> dbProvider) {
    return new AppModule_ProvidePlantTypeColorDaoFactory(Providers.asDaggerProvider(dbProvider));
  }

  public static AppModule_ProvidePlantTypeColorDaoFactory create(Provider<AppDatabase> dbProvider) {
    return new AppModule_ProvidePlantTypeColorDaoFactory(dbProvider);
  }

  /**
   * Wrapped in checkNotNullFromProvides, so a null DAO from the module throws a
   * NullPointerException here instead of propagating to dependents.
   */
  public static PlantTypeColorDao providePlantTypeColorDao(AppDatabase db) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.providePlantTypeColorDao(db));
  }
}
