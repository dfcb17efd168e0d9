/*
 * Supplies PendingPlantDao by reading an AppDatabase from the stored provider and asking
 * AppModule.INSTANCE to derive the DAO from it. get() and direct callers both go through the
 * static providePendingPlantDao.
 */
package com.taldavo.di;

import com.taldavo.data.db.AppDatabase;
import com.taldavo.data.db.dao.PendingPlantDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class AppModule_ProvidePendingPlantDaoFactory implements Factory<PendingPlantDao> {
  private final Provider<AppDatabase> dbProvider;

  public AppModule_ProvidePendingPlantDaoFactory(Provider<AppDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public PendingPlantDao get() {
    return providePendingPlantDao(dbProvider.get());
  }

  public static AppModule_ProvidePendingPlantDaoFactory create(
      javax.inject.Provider<AppDatabase> dbProvider) {
    return new AppModule_ProvidePendingPlantDaoFactory(Providers.asDaggerProvider(dbProvider));
  }

  public static AppModule_ProvidePendingPlantDaoFactory create(Provider<AppDatabase> dbProvider) {
    return new AppModule_ProvidePendingPlantDaoFactory(dbProvider);
  }

  /**
   * checkNotNullFromProvides turns a null DAO from the module into an immediate
   * NullPointerException, so consumers never receive null from this binding.
   */
  public static PendingPlantDao providePendingPlantDao(AppDatabase db) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.providePendingPlantDao(db));
  }
}
