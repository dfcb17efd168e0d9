/*
 * Builds TilePrefetchWorker instances directly from a context and worker parameters. The factory
 * holds no state, so create hands out one shared instance.
 */
package com.taldavo.map;

import android.content.Context;

import androidx.work.WorkerParameters;

public final class TilePrefetchWorker_Factory {
  public TilePrefetchWorker get(Context appContext, WorkerParameters workerParams) {
    return newInstance(appContext, workerParams);
  }

  public static TilePrefetchWorker_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static TilePrefetchWorker newInstance(Context appContext, WorkerParameters workerParams) {
    return new TilePrefetchWorker(appContext, workerParams);
  }

  /**
   * The holder class delays building the shared instance until create first runs, and JVM class
   * initialization keeps that step thread-safe.
   */
  private static final class InstanceHolder {
    static final TilePrefetchWorker_Factory INSTANCE = new TilePrefetchWorker_Factory();
  }
}
