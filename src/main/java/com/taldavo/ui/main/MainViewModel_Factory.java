/*
 * Builds MainViewModel from a plant repository fetched from its provider on each get call. The
 * create overloads accept either a javax.inject or a Dagger provider and convert the former.
 * newInstance builds a view model from a ready repository.
 */
package com.taldavo.ui.main;

import com.taldavo.data.repository.PlantRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class MainViewModel_Factory implements Factory<MainViewModel> {
  private final Provider<PlantRepository> plantRepositoryProvider;

  public MainViewModel_Factory(Provider<PlantRepository> plantRepositoryProvider) {
    this.plantRepositoryProvider = plantRepositoryProvider;
  }

  @Override
  public MainViewModel get() {
    // Asks the provider again on each call and returns a new view model. Whether the repository
    // instance is shared depends on the provider's scope.
    return newInstance(plantRepositoryProvider.get());
  }

  public static MainViewModel_Factory create(
      javax.inject.Provider<PlantRepository> plantRepositoryProvider) {
    // Converts the javax.inject provider to Dagger's Provider type before storing it.
    return new MainViewModel_Factory(Providers.asDaggerProvider(plantRepositoryProvider));
  }

  public static MainViewModel_Factory create(
      Provider<PlantRepository> plantRepositoryProvider) {
    return new MainViewModel_Factory(plantRepositoryProvider);
  }

  public static MainViewModel newInstance(PlantRepository plantRepository) {
    return new MainViewModel(plantRepository);
  }
}
