/*
 * Builds AuthRepository instances from four injected providers: the API service, the token store,
 * the HTTP client and a base URL string. A caller gets a factory through either create overload.
 * get() then pulls one value from each provider and hands them to newInstance, which calls the
 * AuthRepository constructor with the arguments in that fixed order.
 */
package com.taldavo.data.repository;

import com.taldavo.data.api.ApiService;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

import okhttp3.OkHttpClient;

public final class AuthRepository_Factory implements Factory<AuthRepository> {
  private final Provider<ApiService> apiProvider;

  private final Provider<TokenRepository> tokenRepositoryProvider;

  private final Provider<OkHttpClient> okHttpClientProvider;

  /**
   * Typed only as a plain String, so nothing in the type tells the base URL apart from any other
   * string; only its position in create, the constructor and newInstance routes it to the right
   * parameter.
   */
  private final Provider<String> baseUrlProvider;

  public AuthRepository_Factory(Provider<ApiService> apiProvider,
      Provider<TokenRepository> tokenRepositoryProvider, Provider<OkHttpClient> okHttpClientProvider,
      Provider<String> baseUrlProvider) {
    this.apiProvider = apiProvider;
    this.tokenRepositoryProvider = tokenRepositoryProvider;
    this.okHttpClientProvider = okHttpClientProvider;
    this.baseUrlProvider = baseUrlProvider;
  }

  @Override
  public AuthRepository get() {
    return newInstance(apiProvider.get(), tokenRepositoryProvider.get(), okHttpClientProvider.get(), baseUrlProvider.get());
  }

  /**
   * Wraps each javax.inject provider with Providers.asDaggerProvider so the constructor can store
   * all four as dagger.internal providers.
   */
  public static AuthRepository_Factory create(javax.inject.Provider<ApiService> apiProvider,
      javax.inject.Provider<TokenRepository> tokenRepositoryProvider,
      javax.inject.Provider<OkHttpClient> okHttpClientProvider,
      javax.inject.Provider<String> baseUrlProvider) {
    return new AuthRepository_Factory(Providers.asDaggerProvider(apiProvider), Providers.asDaggerProvider(tokenRepositoryProvider), Providers.asDaggerProvider(okHttpClientProvider), Providers.asDaggerProvider(baseUrlProvider));
  }

  public static AuthRepository_Factory create(Provider<ApiService> apiProvider,
      Provider<TokenRepository> tokenRepositoryProvider, Provider<OkHttpClient> okHttpClientProvider,
      Provider<String> baseUrlProvider) {
    return new AuthRepository_Factory(apiProvider, tokenRepositoryProvider, okHttpClientProvider, baseUrlProvider);
  }

  public static AuthRepository newInstance(ApiService api, TokenRepository tokenRepository,
      OkHttpClient okHttpClient, String baseUrl) {
    return new AuthRepository(api, tokenRepository, okHttpClient, baseUrl);
  }
}
