/*
 * Builds GpsViewModel from a context fetched from its provider on each get call. The create
 * overloads take either a javax.inject or a Dagger provider, and newInstance builds one from a
 * ready context.
 */
package com.taldavo.ui.addplant;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class GpsViewModel_Factory implements Factory<GpsViewModel> {
  private final Provider<Context> contextProvider;

  public GpsViewModel_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public GpsViewModel get() {
    // Nothing is cached, so every get produces a new view model.
    return newInstance(contextProvider.get());
  }

  public static GpsViewModel_Factory create(javax.inject.Provider<Context> contextProvider) {
    // Converts the javax.inject provider to Dagger's type before storing it.
    return new GpsViewModel_Factory(Providers.asDaggerProvider(contextProvider));
  }

  public static GpsViewModel_Factory create(Provider<Context> contextProvider) {
    return new GpsViewModel_Factory(contextProvider);
  }

  public static GpsViewModel newInstance(Context context) {
    return new GpsViewModel(context);
  }
}
