/*
 * Runs PlantRepository.syncAll as a WorkManager job and maps its outcome to a WorkManager result.
 * A normal return ends the work, and any exception becomes retry, which WorkManager reschedules
 * with backoff. buildRequest's request runs only while a network connection is available.
 */
package com.taldavo.data.sync

import android.content.Context
import androidx.hilt.work.HiltWorker
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkerParameters
import com.taldavo.data.repository.PlantRepository
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject

/**
 * Sends the plants still waiting to the server; when one fails, the work is retried later.
 */
@HiltWorker
class SyncWorker @AssistedInject constructor(
    @Assisted context: Context,
    @Assisted params: WorkerParameters,
    private val plantRepository: PlantRepository
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result =
        try {
            plantRepository.syncAll()
            Result.success()
        } catch (_: Exception) {
            Result.retry()
        }

    companion object {
        /**
         * The request carries no input data; WorkManager tags it with this worker's class name,
         * which is how the tests find it.
         */
        fun buildRequest(): OneTimeWorkRequest =
            OneTimeWorkRequestBuilder<SyncWorker>()
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
    }
}
