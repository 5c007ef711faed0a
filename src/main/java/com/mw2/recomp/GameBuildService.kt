/*
 * Runs the game build on a background thread inside a foreground service, with a wake lock capped
 * at six hours. onStartCommand goes foreground first, then checks the game-build preferences.
 * Unless a build is wanted and not paused, it returns, stopping the service only when no build
 * thread exists. The first accepted start creates the thread that runs BuildState.runBuild and
 * starts the notification refreshes, every second while that thread runs; later starts reuse
 * that thread. onDestroy drops pending
 * refreshes, stops a started build and releases the lock.
 */
package com.mw2.recomp

import R.BuildState
import R.ErrorTextFormatter
import R.SetupState
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import kotlin.concurrent.thread

class GameBuildService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    private var buildThread: Thread? = null
    private var wakeLock: PowerManager.WakeLock? = null
    // Refreshes the progress notification.
    private val progressTicker: Runnable = object : Runnable {
        override fun run() {
            ErrorTextFormatter.notificationManager(this@GameBuildService).notify(19800, buildNotification())
            if (buildThread?.isAlive != false) handler.postDelayed(this, 1000)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        handler.removeCallbacks(progressTicker)
        // A non-null thread means this instance started a build, so that build is asked to stop.
        if (buildThread != null) BuildState.stopBuild()
        wakeLock?.let { if (it.isHeld) it.release() }
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = ErrorTextFormatter.notificationManager(this)
        nm.createNotificationChannel(NotificationChannel("mw2-build", getString(R.string.build_channel), NotificationManager.IMPORTANCE_LOW))
        // Going foreground comes before the preference check, so every start reaches the
        // foreground state before any stopSelf.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ForegroundCompat.startForegroundBuild(this, buildNotification())
            } else {
                @Suppress("DEPRECATION")
                startForeground(19800, buildNotification())
            }
        } catch (_: RuntimeException) {
            // Foreground start refused: stop instead of crashing.
            stopSelf()
            return START_NOT_STICKY
        }
        val sp = getSharedPreferences("game-build", MODE_PRIVATE)
        if (!sp.getBoolean("wanted", false) || sp.getBoolean("paused", false)) {
            // A build that is already running is left alone; only an idle service stops itself.
            if (buildThread == null) stopSelf()
            return START_NOT_STICKY
        }
        if (buildThread == null) {
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            // The six-hour timeout releases the lock on its own if onDestroy never runs.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mw2:game-build").apply { acquire(6 * 60 * 60 * 1000L) }
            handler.post(progressTicker)
            val auto = sp.getBoolean("automatic", false)
            buildThread = thread(name = "game-build") { BuildState.runBuild(this, auto) }
        }
        // START_STICKY asks the system to recreate the service after it is killed, and
        // onStartCommand then reads the preferences again.
        return START_STICKY
    }

    private fun buildNotification(): Notification {
        val auto = getSharedPreferences("game-build", MODE_PRIVATE).getBoolean("automatic", false)
        val p = BuildState.progress
        return Notification.Builder(this, "mw2-build")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(getString(if (auto) R.string.boot_automatic else R.string.settings_build))
            .setContentText(SetupState.progressText(this, p))
            .setProgress(100, SetupState.progressPercent(p), p.total == 0)
            .setContentIntent(ErrorTextFormatter.launchIntent(this))
            .setOngoing(true).setOnlyAlertOnce(true).setShowWhen(false)
            .build()
    }

    companion object { const val defaultFlags = 0 }
}
