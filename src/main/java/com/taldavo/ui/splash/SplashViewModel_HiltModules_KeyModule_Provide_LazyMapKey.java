/*
 * Holds the class name used as the lazy key for the boolean map entry.
 */
package com.taldavo.ui.splash;

public final class SplashViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.taldavo.ui.splash.SplashViewModel";

  static SplashViewModel keepFieldType;
}
