package com.mw2.recomp

import R.DispatchTask
import R.GameTitle
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Environment
import java.io.File
import kotlin.concurrent.thread

/**
 * Runs once this app has been replaced by an update (MY_PACKAGE_REPLACED): the installed update's
 * APK is deleted from Downloads, so the next update downloads under the same fixed name. The
 * broadcast is kept open with goAsync until then; DispatchTask kind 0 finishes it.
 */
class AppUpdatedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_MY_PACKAGE_REPLACED) return
        val pending = goAsync()
        thread(isDaemon = true, name = "app-updated") {
            val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            // A file that cannot be deleted (or is gone) is left as it is.
            File(downloads, if (GameTitle.isMw3) "mw3-update.apk" else "mw2-update.apk").delete()
            DispatchTask(0, pending).invoke()
        }
    }

    companion object { const val initialFlag = 0 }
}
