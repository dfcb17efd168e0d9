/*
 * Builds AddPlantViewModel from a plant repository and a context, asking each one's provider at
 * the moment get is called. The two create overloads accept either javax.inject or Dagger
 * providers and convert the former. newInstance builds a view model from ready values without
 * going through providers.
 */
package com.taldavo.ui.addplant;

import android.content.Context;

import com.taldavo.data.repository.PlantRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class AddPlantViewModel_Factory implements Factory<AddPlantViewModel> {
  private final Provider<PlantRepository> plantRepositoryProvider;

  private final Provider<Context> contextProvider;

  public AddPlantViewModel_Factory(Provider<PlantRepository> plantRepositoryProvider,
      Provider<Context> contextProvider) {
    this.plantRepositoryProvider = plantRepositoryProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public AddPlantViewModel get() {
    // Each call asks both providers again and returns a new view model. Whether the repository or
    // context is shared depends on how those providers are scoped.
    return newInstance(plantRepositoryProvider.get(), contextProvider.get());
  }

  public static AddPlantViewModel_Factory create(
      javax.inject.Provider<PlantRepository> plantRepositoryProvider,
      javax.inject.Provider<Context> contextProvider) {
    // Converts both javax.inject providers to Dagger's Provider type before storing them, so get
    // works the same for either overload.
    return new AddPlantViewModel_Factory(Providers.asDaggerProvider(plantRepositoryProvider), Providers.asDaggerProvider(contextProvider));
  }

  public static AddPlantViewModel_Factory create(
      Provider<PlantRepository> plantRepositoryProvider,
      Provider<Context> contextProvider) {
    return new AddPlantViewModel_Factory(plantRepositoryProvider, contextProvider);
  }

  public static AddPlantViewModel newInstance(PlantRepository plantRepository, Context context) {
    return new AddPlantViewModel(plantRepository, context);
  }
}
