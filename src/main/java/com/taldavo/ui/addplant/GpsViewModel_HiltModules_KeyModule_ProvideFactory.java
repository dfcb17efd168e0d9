/*
 * Exposes KeyModule.provide as a stateless factory that always yields true. create returns one
 * shared instance from a lazily loaded holder.
 */
package com.taldavo.ui.addplant;

import dagger.internal.Factory;

public final class GpsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    // Boxes the primitive result to meet the Factory<Boolean> contract.
    return provide();
  }

  public static GpsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return GpsViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final GpsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new GpsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
