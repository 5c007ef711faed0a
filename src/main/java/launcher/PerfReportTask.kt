package launcher

import R.PerfReporter
import android.content.Context
import com.mw2.recomp.MainActivity

/**
 * The perf-report run the main screen starts on resume (thread "perf-reports"). Choice 0 (not
 * answered yet, and the game was played) asks with the opt-in dialog on the UI thread; otherwise
 * the queued session lines are sent once the endpoint's health check passes.
 */
class PerfReportTask(val choice: Int, val context: Context, val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        if (choice == 0) {
            activity.runOnUiThread { if (!activity.isFinishing) PerfReporter.showOptInDialog(activity) }
        } else if (PerfReporter.checkHealth(context)) {
            PerfReporter.flushQueue(context)
        }
    }
}
