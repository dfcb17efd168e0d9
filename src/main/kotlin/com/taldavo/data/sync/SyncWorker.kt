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
 * Sends the plants still waiting to the server. syncAll marks each failure on its plant, so the
 * run itself always succeeds.
 */
@HiltWorker
class SyncWorker @AssistedInject constructor(
    @Assisted context: Context,
    @Assisted params: WorkerParameters,
    private val plantRepository: PlantRepository
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        plantRepository.syncAll()
        return Result.success()
    }

    companion object {
        fun buildRequest(): OneTimeWorkRequest =
            OneTimeWorkRequestBuilder<SyncWorker>()
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
    }
}
