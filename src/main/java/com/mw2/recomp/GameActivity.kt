package com.mw2.recomp

import R.AppPrefs
import R.DialogActionListener
import R.Drivers
import R.GameSurfaceCallback
import R.GameTitle
import R.HoldTimer
import R.PerfSession
import android.app.Activity
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Bundle
import android.view.KeyEvent
import android.view.SurfaceView
import android.view.WindowManager
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import launcher.CrashLog

/**
 * The game screen, in the ":game" process (GameService keeps it in the foreground). It loads the
 * native engine, starts the title from the launch extras "title", "option" and "args" (the args
 * are console commands, each after a '+'), and hands the engine a SurfaceView through
 * GameSurfaceCallback. A short press of back leaves the game; holding it opens the console.
 */
class GameActivity : Activity() {
    lateinit var title: GameTitle
    lateinit var surfaceView: SurfaceView
    lateinit var session: PerfSession
    /** Bits per pixel of the surface: the RGBA_8888 format set on its holder. */
    val bpp = 32
    /** The back key: held for holdLength, it opens the console instead of leaving. */
    val backKey = HoldTimer().apply { holdLength = 600L }
    var console: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CrashLog.install(this, "last-crash-game.txt")
        // Reopened from the notification without extras, the first title is assumed.
        title = intent.getStringExtra("title")?.let { GameTitle.valueOf(it) } ?: GameTitle.allGames.first()
        val option = intent.getStringExtra("option") ?: ""
        val args = intent.getStringExtra("args") ?: ""
        if (!NativeBridge.launcher(this)) {
            Toast.makeText(this, NativeBridge.loadError(), Toast.LENGTH_LONG).show()
            finish()
            return
        }
        val prefs = AppPrefs(this)
        Drivers.useChosen(this, prefs)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        session = PerfSession(this, title, prefs)
        NativeBridge.nativeLog(false, "game: ${title.name} option '$option' args '$args'")
        for (command in args.split('+')) {
            if (command.isNotBlank()) NativeBridge.nativeRunConsoleCommand(command.trim())
        }
        surfaceView = SurfaceView(this)
        surfaceView.holder.setFormat(PixelFormat.RGBA_8888)
        surfaceView.holder.addCallback(GameSurfaceCallback(this))
        setContentView(surfaceView)
    }

    /** The render size: 720 lines, as the console renders, at the display's aspect ratio. */
    fun getTargetSize(): Pair<Int, Int> {
        val metrics = resources.displayMetrics
        return Pair(720 * metrics.widthPixels / metrics.heightPixels, 720)
    }

    override fun onResume() {
        super.onResume()
        session.resume(System.currentTimeMillis())
    }

    override fun onPause() {
        session.pause(System.currentTimeMillis())
        super.onPause()
    }

    override fun onDestroy() {
        // Leaving the game ends the session and the foreground service; a recreation keeps both.
        if (isFinishing && ::session.isInitialized) {
            session.queueCurrent()
            stopService(Intent(this, GameService::class.java))
        }
        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode != KeyEvent.KEYCODE_BACK) return super.onKeyDown(keyCode, event)
        backKey.press(event.eventTime, event.repeatCount > 0)
        // Key repeats past the deadline move it along, so the console opens once the hold is long enough.
        if (event.repeatCount > 0 && event.eventTime >= backKey.deadline && console?.isShowing != true) {
            showConsole()
        }
        return true
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode != KeyEvent.KEYCODE_BACK) return super.onKeyUp(keyCode, event)
        backKey.expiry = event.eventTime
        if (event.eventTime < backKey.deadline) finish()
        return true
    }

    /** Asks for one console command; DialogActionListener kind 4 sends it trimmed, if not empty. */
    fun showConsole() {
        val edit = EditText(this)
        edit.isSingleLine = true
        val dlg = AlertDialog.Builder(this)
        dlg.setTitle(R.string.console_title)
        dlg.setView(edit)
        dlg.setPositiveButton(R.string.console_run, DialogActionListener(4, edit))
        dlg.setNegativeButton(R.string.cancel, null)
        console = dlg.show()
    }

    companion object {
        const val initialFlag = 0
        const val initialState = 0
    }
}
