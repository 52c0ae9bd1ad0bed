package com.teldevia.tv

import android.app.Application
import android.content.Context
import timber.log.Timber

/**
 * G-DRIVE TV Application
 * Main application entry point for Android TV version
 */
class GDriveTvApplication : Application() {

    /**
     * Runs before any activity starts, so services are ready before first use.
     */
    override fun onCreate() {
        super.onCreate()

        // Initialize dependencies
        ServiceLocator.initialize(this)

        Timber.d("GDrive TV Application initialized")
    }
}
