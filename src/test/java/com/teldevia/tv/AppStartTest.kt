/*
 * Checks three things: Robolectric starts GDriveTvApplication from the manifest, ServiceLocator
 * hands out an AuthorizationServiceImpl, and ServiceLocator returns the same database instance on
 * every call.
 */
package com.teldevia.tv

import com.teldevia.drivecore.auth.AuthorizationServiceImpl
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun appStartsFromTheManifestAndHandsOutItsServices() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is GDriveTvApplication)
        assertTrue(ServiceLocator.getAuthService() is AuthorizationServiceImpl)
        val database = ServiceLocator.getDatabase(app)
        assertSame(database, ServiceLocator.getDatabase(app))
        // Any count passes, zero included; the query only has to run without failing.
        runBlocking { assertTrue(database.driveFileDao().getCount() >= 0) }
    }
}
