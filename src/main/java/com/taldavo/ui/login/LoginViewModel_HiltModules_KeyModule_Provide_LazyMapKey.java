package com.taldavo.ui.login;

// Holds the class name used as the lazy map key for LoginViewModel.
public final class LoginViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  /**
   * Must equal LoginViewModel's fully qualified name. Keep it in step if the class is renamed.
   */
  public static String lazyClassKeyName = "com.taldavo.ui.login.LoginViewModel";

  static LoginViewModel keepFieldType;
}
