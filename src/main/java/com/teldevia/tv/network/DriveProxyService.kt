/*
 * Foreground Android service that owns one DriveProxyServer. It builds the server in onCreate, and
 * on each start command it shows a minimal-priority ongoing notification and starts the server if
 * it is idle. It stops the server in onDestroy. Callers use the companion start, which goes
 * through startForegroundService, so onStartCommand must call startForeground. START_STICKY asks
 * the system to recreate the service after it is killed.
 */
package com.teldevia.tv.network

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

class DriveProxyService : Service() {

    private lateinit var server: DriveProxyServer

    override fun onCreate() {
        super.onCreate()
        // onCreate runs before onStartCommand and onDestroy, so the lateinit property is set
        // before either uses it.
        server = DriveProxyServer(applicationContext)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Promotion comes first, before the server is touched.
        startForeground(NOTIFICATION_ID, buildNotification())
        server.ensureRunning()
        return START_STICKY
    }

    /**
     * Binding is not supported; the service is only started.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        super.onDestroy()
        server.stopServer()
    }

    private fun buildNotification(): Notification {
        val manager = ContextCompat.getSystemService(this, NotificationManager::class.java)
        // The channel is created only when it is missing.
        if (manager?.getNotificationChannel(CHANNEL_ID) == null) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Drive Streaming Proxy",
                NotificationManager.IMPORTANCE_MIN
            ).apply {
                description = "Keeps the local Drive streaming proxy running."
                setShowBadge(false)
            }
            // If the manager is null, no channel is created, but a notification is still built and
            // returned.
            manager?.createNotificationChannel(channel)
        }

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(applicationInfo.icon)
            .setContentTitle("Drive streaming ready")
            .setContentText("External players can stream via localhost.")
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .build()
    }

    companion object {
        private const val CHANNEL_ID = "drive_proxy_channel"
        /**
         * A fixed id means each start command replaces the same notification rather than adding
         * one.
         */
        private const val NOTIFICATION_ID = 42

        fun start(context: Context) {
            val intent = Intent(context.applicationContext, DriveProxyService::class.java)
            ContextCompat.startForegroundService(context.applicationContext, intent)
        }
    }
}
