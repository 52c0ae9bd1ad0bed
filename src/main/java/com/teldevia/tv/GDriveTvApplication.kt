package com.teldevia.tv

import android.app.Application
import android.content.Context
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import com.teldevia.drivecore.DriveCoreConfig
import com.teldevia.drivecore.auth.CredentialsVault
import com.teldevia.drivecore.sync.DriveSyncWorker
import timber.log.Timber

/**
 * G-DRIVE TV Application
 * Main application entry point for Android TV version
 */
class GDriveTvApplication : Application(), Configuration.Provider {

    /**
     * Runs before any activity starts, so services are ready before first use.
     */
    override fun onCreate() {
        super.onCreate()

        // Initialize dependencies
        ServiceLocator.initialize(this)

        // Schedules the periodic Drive sync
        DriveCoreConfig.initialize(this)

        Timber.d("GDrive TV Application initialized")
    }

    /**
     * WorkManager builds DriveSyncWorker from ServiceLocator; other workers fall back to its
     * default factory.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder()
            .setWorkerFactory(object : WorkerFactory() {
                override fun createWorker(
                    appContext: Context,
                    workerClassName: String,
                    workerParameters: WorkerParameters
                ): ListenableWorker? = if (workerClassName == DriveSyncWorker::class.java.name) {
                    DriveSyncWorker(appContext, workerParameters, CredentialsVault(appContext), ServiceLocator.getDriveSyncRepository())
                } else {
                    null
                }
            })
            .build()
}
