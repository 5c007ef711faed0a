package R

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.mw2.recomp.R

/** Hands a report text to another app (mail, chat, notes…) through the share sheet. */
object ReportSender {
    @JvmStatic
    fun send(ctx: Context, text: String) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_SUBJECT, ctx.getString(R.string.app_name) + " " + AppInfo.versionName(ctx))
        intent.putExtra(Intent.EXTRA_TEXT, text)
        val chooser = Intent.createChooser(intent, null)
        // Outside an activity the share sheet needs a task of its own.
        if (ctx !is Activity) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(chooser)
    }
}
