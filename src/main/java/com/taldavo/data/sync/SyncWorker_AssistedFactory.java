/*
 * Assisted factory through which Hilt's WorkManager integration creates SyncWorker.
 */
package com.taldavo.data.sync;

import androidx.hilt.work.WorkerAssistedFactory;

import dagger.assisted.AssistedFactory;

@AssistedFactory
public interface SyncWorker_AssistedFactory extends WorkerAssistedFactory<SyncWorker> {}
