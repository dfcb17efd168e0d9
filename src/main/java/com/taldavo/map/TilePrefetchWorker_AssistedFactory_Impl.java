/*
 * Implements the assisted factory by forwarding each create call to a TilePrefetchWorker_Factory.
 * It also wraps one implementation instance in a provider so the dependency graph can hand it out.
 */
package com.taldavo.map;

import android.content.Context;

import androidx.work.WorkerParameters;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

public final class TilePrefetchWorker_AssistedFactory_Impl implements TilePrefetchWorker_AssistedFactory {
  private final TilePrefetchWorker_Factory delegateFactory;

  TilePrefetchWorker_AssistedFactory_Impl(TilePrefetchWorker_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public TilePrefetchWorker create(Context appContext, WorkerParameters workerParams) {
    // Passes both arguments straight through, and the delegate builds a new worker on every call.
    return delegateFactory.get(appContext, workerParams);
  }

  public static Provider<TilePrefetchWorker_AssistedFactory> create(
      TilePrefetchWorker_Factory delegateFactory) {
    // InstanceFactory wraps this one object, so every get on the returned provider yields the same
    // factory.
    return InstanceFactory.create(new TilePrefetchWorker_AssistedFactory_Impl(delegateFactory));
  }

  /**
   * Does the same as the javax.inject overload but returns Dagger's own Provider type.
   */
  public static dagger.internal.Provider<TilePrefetchWorker_AssistedFactory> createFactoryProvider(
      TilePrefetchWorker_Factory delegateFactory) {
    return InstanceFactory.create(new TilePrefetchWorker_AssistedFactory_Impl(delegateFactory));
  }
}
