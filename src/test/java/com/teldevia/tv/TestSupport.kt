package com.teldevia.tv

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import com.teldevia.drivecore.auth.CredentialsVault
import com.teldevia.drivecore.auth.DriveCredentials
import com.teldevia.stubs.GoogleStandIn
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

/** A player app as Robolectric's package manager knows it: it views http video and audio. */
fun registerExternalPlayer() {
    val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    val player = ComponentName("org.example.player", "org.example.player.PlayActivity")
    packageManager.addActivityIfNotPresent(player)
    packageManager.addIntentFilterForActivity(player, IntentFilter(Intent.ACTION_VIEW).apply {
        addDataScheme("http")
        addDataType("video/*")
        addDataType("audio/*")
    })
}

/** The stand-in with a registered OAuth client whose refresh token the vault holds, as after sign-in. */
fun signedInStandIn(clientId: String = "placeholder_client_id", clientSecret: String = "placeholder_client_secret") =
    GoogleStandIn.start().apply {
        registerClient(clientId, clientSecret)
        CredentialsVault(RuntimeEnvironment.getApplication()).store(DriveCredentials(clientId, clientSecret, issueRefreshToken(clientId)))
    }
