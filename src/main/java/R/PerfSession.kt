/*
 * Captures, at construction, the report variant, whether the user opted in, whether the opt-in
 * question is still unanswered, and the power manager; these values are not refreshed if the
 * choice changes later.
 */
package R

import android.content.Context
import android.os.PowerManager
import com.mw2.recomp.GameActivity

/**
 * Perf-reporting state of one game session.
 */
class PerfSession(
    val activity: GameActivity,
    val title: GameTitle,
    val prefs: AppPrefs,
) {
    var sessionState: Int = -1
    var counter: Int = 0

    val variantName: String? = PerfReporter.variant
    val optedIn: Boolean = PerfReporter.isOptedIn(activity)
    /** True while the user has not answered the opt-in question yet. */
    val wantsPrompt: Boolean = variantName != null &&
            activity.getSharedPreferences("perf", Context.MODE_PRIVATE).getInt("choice", 0) == 0
    val powerManager: PowerManager = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
}
