package launcher

import R.ReportSender
import android.content.DialogInterface
import com.mw2.recomp.MainActivity

/**
 * The crash dialog's send button (kind 0): shares the whole crash text, of which the dialog shows
 * only the first 4000 characters.
 */
class CrashReportListener(val activity: MainActivity, val text: String, kind: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        ReportSender.send(activity, text)
    }
}
