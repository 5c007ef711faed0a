package launcher

import R.MainClickListener
import R.PerfReporter
import android.content.Context
import com.mw2.recomp.MainActivity

/**
 * The perf-report run the main screen starts on resume (thread "perf-reports"). Choice 0 (not
 * answered yet, and the game was played) shows the privacy statement on the UI thread
 * (MainClickListener's default kind), which continues into the opt-in question; otherwise
 * the queued session lines are sent once the endpoint's health check passes.
 */
class PerfReportTask(val choice: Int, val context: Context, val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        if (choice == 0) {
            activity.runOnUiThread { if (!activity.isFinishing) MainClickListener(activity, 7).onClick(null, 0) }
        } else if (PerfReporter.checkHealth(context)) {
            PerfReporter.flushQueue(context)
        }
    }
}
