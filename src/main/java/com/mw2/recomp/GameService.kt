/*
 * Keeps the game process in the foreground with a fixed, ongoing notification; tapping it reopens
 * GameActivity. The channel and the notification are built once in onCreate, so onStartCommand
 * only passes that notification to startForeground. It uses the API 34 helper on newer devices and
 * id 19799 otherwise.
 */
package com.mw2.recomp

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder

/**
 * Foreground service for the game process.
 */
class GameService : Service() {
    private lateinit var runningNotification: Notification

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val channel = NotificationChannel("mw2-run", getString(R.string.game_channel), NotificationManager.IMPORTANCE_LOW)
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
        // FLAG_IMMUTABLE is required for pending intents on recent Android versions, and
        // FLAG_UPDATE_CURRENT refreshes an existing intent with the same request code 0.
        val pi = PendingIntent.getActivity(this, 0, Intent(this, GameActivity::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        runningNotification = Notification.Builder(this, "mw2-run")
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(getString(R.string.app_name)).setContentText(getString(R.string.game_running))
            .setContentIntent(pi).setOngoing(true).setShowWhen(false).build()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ForegroundCompat.startForegroundGame(this, runningNotification)
        } else {
            @Suppress("DEPRECATION")
            startForeground(19799, runningNotification)
        }
        // If the process is killed, the service is not recreated until it is started again.
        return START_NOT_STICKY
    }

    companion object { const val serviceFlags = 0 }
}
