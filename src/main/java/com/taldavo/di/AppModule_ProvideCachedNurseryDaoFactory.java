/*
 * Supplies CachedNurseryDao by taking an AppDatabase from the stored provider and asking the
 * shared AppModule.INSTANCE for the DAO. get() delegates to the static provideCachedNurseryDao,
 * which is public, so code that already holds a database can also call it directly.
 */
package com.taldavo.di;

import com.taldavo.data.db.AppDatabase;
import com.taldavo.data.db.dao.CachedNurseryDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class AppModule_ProvideCachedNurseryDaoFactory implements Factory<CachedNurseryDao> {
  private final Provider<AppDatabase> dbProvider;

  public AppModule_ProvideCachedNurseryDaoFactory(Provider<AppDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public CachedNurseryDao get() {
    return provideCachedNurseryDao(dbProvider.get());
  }

  public static AppModule_ProvideCachedNurseryDaoFactory create(
      javax.inject.Provider<AppDatabase> dbProvider) {
    return new AppModule_ProvideCachedNurseryDaoFactory(Providers.asDaggerProvider(dbProvider));
  }

  public static AppModule_ProvideCachedNurseryDaoFactory create(Provider<AppDatabase> dbProvider) {
    return new AppModule_ProvideCachedNurseryDaoFactory(dbProvider);
  }

  /**
   * Passes the module's result through checkNotNullFromProvides, so a null DAO raises a
   * NullPointerException here instead of reaching the code that injects it.
   */
  public static CachedNurseryDao provideCachedNurseryDao(AppDatabase db) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideCachedNurseryDao(db));
  }
}
