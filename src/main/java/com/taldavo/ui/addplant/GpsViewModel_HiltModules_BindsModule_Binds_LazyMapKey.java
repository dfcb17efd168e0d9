package com.taldavo.ui.addplant;

// Holds the class name used as the lazy map key for GpsViewModel.
public final class GpsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * Must equal GpsViewModel's fully qualified name. Keep it in step if the class is renamed.
   */
  public static String lazyClassKeyName = "com.taldavo.ui.addplant.GpsViewModel";

  static GpsViewModel keepFieldType;
}
