/*
 * Wraps TilePrefetcher.prefetch in a WorkManager job and publishes each progress callback as work
 * data under done and total. An observer of the work can then show a count such as 40 of 200. It
 * reports success once prefetch returns.
 */
package com.taldavo.map

import android.content.Context
import androidx.hilt.work.HiltWorker
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject

/**
 * Downloads the park's tiles for offline use, reporting done and total tiles as progress.
 */
@HiltWorker
class TilePrefetchWorker @AssistedInject constructor(
    @Assisted appContext: Context,
    @Assisted workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        TilePrefetcher.prefetch(applicationContext) { done, total ->
            setProgressAsync(workDataOf(KEY_DONE to done, KEY_TOTAL to total))
        }
        return Result.success()
    }

    companion object {
        const val WORK_NAME = "tile_prefetch"
        const val KEY_DONE = "done"
        const val KEY_TOTAL = "total"
    }
}
