/*
 * Holds two Dagger modules that add AddPlantViewModel to class-keyed maps. BindsModule maps the
 * class to the view model binding, and KeyModule maps the same class to a constant true. The class
 * key is lazy, so it is named by a string.
 */
package com.taldavo.ui.addplant;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class AddPlantViewModel_HiltModules {
  private AddPlantViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(AddPlantViewModel.class)
    public abstract ViewModel binds(AddPlantViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(AddPlantViewModel.class)
    public static boolean provide() {
      // The value is a constant marker, and the entry carries no other data.
      return true;
    }
  }
}
