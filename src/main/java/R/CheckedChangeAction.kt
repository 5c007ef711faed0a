/*
 * Persists a switch's new state into the shared preferences as soon as it is toggled.
 */
package R

import android.widget.CompoundButton
import com.mw2.recomp.MainActivity

/** The main screen's switches: kind 0 stores "autoLaunch", kind 1 "botsAgainstPlayers". */
class CheckedChangeAction(val activity: MainActivity, val kind: Int) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton, checked: Boolean) {
        // Any kind other than 0 writes the second key.
        val key = if (kind == 0) "autoLaunch" else "botsAgainstPlayers"
        activity.prefs.shared().edit().putBoolean(key, checked).apply()
    }
}
