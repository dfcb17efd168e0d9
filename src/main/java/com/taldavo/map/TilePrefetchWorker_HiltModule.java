/*
 * Registers the worker's assisted factory in a string-keyed map under the worker's fully qualified
 * class name, so a lookup by that name finds it.
 */
package com.taldavo.map;

import androidx.hilt.work.WorkerAssistedFactory;
import androidx.work.ListenableWorker;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.StringKey;

@dagger.Module
public interface TilePrefetchWorker_HiltModule {
  @Binds
  @IntoMap
  @StringKey("com.taldavo.map.TilePrefetchWorker")
  WorkerAssistedFactory<? extends ListenableWorker> bind(TilePrefetchWorker_AssistedFactory factory);
}
