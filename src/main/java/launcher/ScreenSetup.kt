package launcher

import R.AppPrefs
import android.app.Activity
import android.os.Build

/** Sets up the launcher's window: from its first frame it asks for the refresh rate the game wants. */
class ScreenSetup(val activity: Activity) {
    fun configure(prefs: AppPrefs) {
        val display = if (Build.VERSION.SDK_INT >= 30) activity.display else @Suppress("DEPRECATION") activity.windowManager.defaultDisplay
        LauncherUtils.applyRefreshRate(activity.window, display, prefs.targetRefreshRate())
    }
}
