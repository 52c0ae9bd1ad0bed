/*
 * Starts, triggers at once, or cancels Drive background sync by handing each request to
 * DriveSyncWorker. Initialization logs a message and then schedules periodic sync through the same
 * path as scheduleIndexing. Each delegating call is wrapped in a try block, so any thrown
 * exception is logged through Timber rather than passed to the caller. The object keeps no state
 * of its own between calls.
 */
package com.teldevia.drivecore

import android.content.Context
import com.teldevia.drivecore.sync.DriveSyncWorker
import timber.log.Timber

/**
 * Configuration object for Drive core functionality.
 */
object DriveCoreConfig {
    
    /**
     * Initialize Drive core components.
     */
    fun initialize(context: Context) {
        Timber.d("Initializing Drive core")
        
        // Schedule background sync
        scheduleIndexing(context)
    }
    
    /**
     * Schedule background indexing.
     */
    fun scheduleIndexing(context: Context) {
        try {
            DriveSyncWorker.schedulePeriodicSync(context)
            Timber.d("Drive sync worker scheduled")
        } catch (e: Exception) {
            // The exception is swallowed here, so initialize still returns normally when
            // scheduling fails.
            Timber.e(e, "Failed to schedule Drive sync worker")
        }
    }
    
    /**
     * Trigger immediate sync.
     */
    fun triggerImmediateSync(context: Context) {
        try {
            DriveSyncWorker.triggerImmediateSync(context)
            Timber.d("Immediate Drive sync triggered")
        } catch (e: Exception) {
            Timber.e(e, "Failed to trigger immediate Drive sync")
        }
    }
    
    /**
     * Cancel background sync.
     */
    fun cancelSync(context: Context) {
        try {
            DriveSyncWorker.cancelSync(context)
            Timber.d("Drive sync cancelled")
        } catch (e: Exception) {
            Timber.e(e, "Failed to cancel Drive sync")
        }
    }
}
