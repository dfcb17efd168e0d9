/*
 * Creates SyncWorker instances that combine per-run arguments with an injected PlantRepository.
 * Unlike the other factories it does not implement Factory, because get() needs the Context and
 * WorkerParameters supplied when the worker is created. Only the repository comes from a stored
 * provider.
 */
package com.taldavo.data.sync;

import android.content.Context;

import androidx.work.WorkerParameters;

import com.taldavo.data.repository.PlantRepository;

import dagger.internal.Provider;
import dagger.internal.Providers;

public final class SyncWorker_Factory {
  private final Provider<PlantRepository> plantRepositoryProvider;

  public SyncWorker_Factory(Provider<PlantRepository> plantRepositoryProvider) {
    this.plantRepositoryProvider = plantRepositoryProvider;
  }

  /**
   * Pulls a PlantRepository from the provider on every call, then forwards all three values to the
   * SyncWorker constructor.
   */
  public SyncWorker get(Context context, WorkerParameters params) {
    return newInstance(context, params, plantRepositoryProvider.get());
  }

  public static SyncWorker_Factory create(
      javax.inject.Provider<PlantRepository> plantRepositoryProvider) {
    return new SyncWorker_Factory(Providers.asDaggerProvider(plantRepositoryProvider));
  }

  public static SyncWorker_Factory create(Provider<PlantRepository> plantRepositoryProvider) {
    return new SyncWorker_Factory(plantRepositoryProvider);
  }

  public static SyncWorker newInstance(Context context, WorkerParameters params,
      PlantRepository plantRepository) {
    return new SyncWorker(context, params, plantRepository);
  }
}
