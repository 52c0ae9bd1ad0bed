package com.teldevia.tv

import android.os.Looper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** ServiceLocator's database outlives a Robolectric test: each test clears it after itself. */
fun clearAppDatabase() = runBlocking(Dispatchers.IO) {
    ServiceLocator.getDatabase(RuntimeEnvironment.getApplication()).clearAllTables()
}

/** Runs the main looper until read gives a value (work on Dispatchers.IO posts back to it). */
fun <T> waitFor(read: () -> T?): T {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        read()?.let { return it }
        Thread.sleep(10)
    }
    throw AssertionError("timed out")
}
