/*
 * Creates TokenRepository from a Context provider. get() reads the context and passes it to
 * newInstance, which calls the constructor. The create overloads accept either javax.inject or
 * dagger.internal providers and adapt the former.
 */
package com.taldavo.data.repository;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class TokenRepository_Factory implements Factory<TokenRepository> {
  private final Provider<Context> contextProvider;

  public TokenRepository_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public TokenRepository get() {
    return newInstance(contextProvider.get());
  }

  /**
   * Adapts the javax.inject provider so the single-field constructor can store it.
   */
  public static TokenRepository_Factory create(javax.inject.Provider<Context> contextProvider) {
    return new TokenRepository_Factory(Providers.asDaggerProvider(contextProvider));
  }

  public static TokenRepository_Factory create(Provider<Context> contextProvider) {
    return new TokenRepository_Factory(contextProvider);
  }

  public static TokenRepository newInstance(Context context) {
    return new TokenRepository(context);
  }
}
