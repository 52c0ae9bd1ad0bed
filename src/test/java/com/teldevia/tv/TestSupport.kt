package com.teldevia.tv

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.teldevia.drivecore.DriveCoreConfig
import com.teldevia.drivecore.auth.CredentialsVault
import com.teldevia.drivecore.auth.DriveCredentials
import com.teldevia.drivecore.auth.RcloneConfParser
import com.teldevia.drivecore.sync.DriveSyncWorker
import com.teldevia.stubs.GoogleStandIn
import java.util.UUID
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

/** A view and all views below it, in layout order. */
fun views(root: View): List<View> =
    listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

/** The texts on screen, in layout order. */
fun texts(root: View): List<String> = views(root).filter { it.isShown }.filterIsInstance<TextView>().map { it.text.toString() }

/** WorkManager's test driver over the app's own WorkManager configuration (its worker factory). */
fun useAppWorkManager() {
    val app = RuntimeEnvironment.getApplication()
    val appConfiguration = (app as Configuration.Provider).workManagerConfiguration
    WorkManagerTestInitHelper.initializeTestWorkManager(
        app,
        Configuration.Builder().setExecutor(SynchronousExecutor()).setWorkerFactory(appConfiguration.workerFactory).build()
    )
}

/** DriveCoreConfig.triggerImmediateSync, its constraints met at once; the work request's id. */
fun triggerImmediateSync(): UUID {
    val app = RuntimeEnvironment.getApplication()
    DriveCoreConfig.triggerImmediateSync(app)
    val id = WorkManager.getInstance(app).getWorkInfosForUniqueWork("${DriveSyncWorker.UNIQUE_WORK_NAME}_immediate").get().single().id
    WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(id)
    return id
}

/** The work's info once done runs it (or, for a retried one, once it is enqueued again). */
fun finishedWork(id: UUID, retried: Boolean = false): WorkInfo = waitFor {
    WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfoById(id).get()!!
        .takeIf { it.state.isFinished || (retried && it.runAttemptCount > 0 && it.state == WorkInfo.State.ENQUEUED) }
}

/** Credentials as RcloneConfParser takes them from an rclone.conf for a client the stand-in registers. */
fun rcloneCredentials(google: GoogleStandIn, clientId: String, clientSecret: String): DriveCredentials {
    google.registerClient(clientId, clientSecret)
    val rcloneConf = """
        [gdrive]
        type = drive
        client_id = $clientId
        client_secret = $clientSecret
        token = {"access_token":"old","refresh_token":"${google.issueRefreshToken(clientId)}"}
    """.trimIndent()
    return RcloneConfParser.toDriveCredentials(RcloneConfParser.parse(rcloneConf).getOrThrow().single())!!
}
