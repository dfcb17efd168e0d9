/*
 * Serves as the app's Application and Hilt root. It hands WorkManager a configuration whose worker
 * factory can pass injected dependencies, such as SyncWorker's PlantRepository, to worker
 * constructors.
 */
package com.taldavo

import android.app.Application
import androidx.hilt.work.HiltWorkerFactory
import androidx.work.Configuration
import dagger.hilt.android.HiltAndroidApp
import javax.inject.Inject

/**
 * WorkManager starts on demand through this configuration, so workers are built by Hilt.
 */
@HiltAndroidApp(Application::class)
class TaldavoApp : Hilt_TaldavoApp(), Configuration.Provider {
    @Inject
    lateinit var workerFactory: HiltWorkerFactory

    /**
     * The configuration is built anew on each read, from whichever factory Hilt injected into the
     * field above.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().setWorkerFactory(workerFactory).build()
}
