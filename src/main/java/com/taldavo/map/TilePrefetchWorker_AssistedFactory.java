/*
 * Declares the assisted factory that builds a TilePrefetchWorker from a context and worker
 * parameters.
 */
package com.taldavo.map;

import androidx.hilt.work.WorkerAssistedFactory;

import dagger.assisted.AssistedFactory;

@AssistedFactory
public interface TilePrefetchWorker_AssistedFactory extends WorkerAssistedFactory<TilePrefetchWorker> {
}
