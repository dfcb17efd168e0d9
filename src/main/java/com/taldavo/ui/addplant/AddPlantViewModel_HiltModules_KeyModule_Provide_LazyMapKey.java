package com.taldavo.ui.addplant;

// Holds the class name used as the lazy map key for AddPlantViewModel.
public final class AddPlantViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  /**
   * Must equal AddPlantViewModel's fully qualified name. Keep it in step if the class is renamed.
   */
  public static String lazyClassKeyName = "com.taldavo.ui.addplant.AddPlantViewModel";

  static AddPlantViewModel keepFieldType;
}
