package launcher

import R.AppPrefs
import com.mw2.recomp.MainActivity

/** Sets up the launcher's window: from its first frame it asks for the refresh rate the game wants. */
class ScreenSetup(val activity: MainActivity) {
    fun configure(prefs: AppPrefs) {
        LauncherUtils.applyRefreshRate(activity.window, activity.currentDisplay(), prefs.targetRefreshRate())
    }
}
