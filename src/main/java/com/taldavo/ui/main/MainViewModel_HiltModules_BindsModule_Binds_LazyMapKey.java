package com.taldavo.ui.main;

// Holds the class name used as the lazy map key for MainViewModel.
public final class MainViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * Must equal MainViewModel's fully qualified name. Keep it in step if the class is renamed.
   */
  public static String lazyClassKeyName = "com.taldavo.ui.main.MainViewModel";

  static MainViewModel keepFieldType;
}
