package launcher

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.mw2.recomp.MainActivity

/**
 * Hands the finished app-update download to the package installer. Only the activity's own
 * download (downloadId) counts; kind 1 is the main screen's receiver.
 */
class DownloadReceiver(kind: Int, val activity: MainActivity) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
        if (id == -1L || id != activity.downloadId) return
        // A failed download has no file, so there is nothing to install.
        val apk = (context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).getUriForDownloadedFile(id) ?: return
        activity.startActivity(
            Intent(Intent.ACTION_VIEW).setDataAndType(apk, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
    }
}
