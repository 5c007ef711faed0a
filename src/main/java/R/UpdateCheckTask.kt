package R

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import com.mw2.recomp.MainActivity
import com.mw2.recomp.R
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * The app-update check (daemon thread "update-check"), from the updates button (userAsked) and at
 * start. It reads the update feed ({"versionName", "versionCode", "apk"}); when the feed names a
 * newer versionCode than this app's, a dialog offers the APK, which downloads through
 * MainActivity.startDownload, or first asks for the install permission and waits in
 * pendingUpdateUrl. Only a check the player asked for reports "up to date" (MainUiTask kind 1) or a
 * failure. Kind 2 is the main screen's check.
 */
class UpdateCheckTask(val activity: MainActivity, val userAsked: Boolean, kind: Int) : () -> Unit {
    override fun invoke() {
        val feed = try {
            val conn = URL(RemoteBase.rebase(FEED_URL)).openConnection() as HttpURLConnection
            conn.connectTimeout = 15000
            conn.readTimeout = 15000
            JSONObject(conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) })
        } catch (_: Throwable) { null }
        val info = activity.packageManager.getPackageInfo(activity.packageName, 0)
        val current = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
        activity.runOnUiThread {
            if (activity.isFinishing) return@runOnUiThread
            val title = activity.getString(R.string.update_title)
            if (feed == null || !feed.has("versionCode") || !feed.has("apk")) {
                if (userAsked) activity.showDetail(title, activity.getString(R.string.update_failed))
            } else if (feed.getLong("versionCode") > current) {
                val dlg = AlertDialog.Builder(activity)
                dlg.setTitle(R.string.update_available)
                dlg.setMessage(activity.getString(R.string.update_available_text, feed.optString("versionName"), info.versionName))
                dlg.setPositiveButton(R.string.update_download) { _, _ -> download(feed.getString("apk")) }
                dlg.setNegativeButton(R.string.cancel, null)
                dlg.show()
            } else if (userAsked) {
                MainUiTask(activity, 1).run()
            }
        }
    }

    /** Downloads the APK, or keeps its URL for onResume while the player grants the install permission. */
    fun download(url: String) {
        if (activity.packageManager.canRequestPackageInstalls()) {
            activity.startDownload(url)
        } else {
            activity.pendingUpdateUrl = url
            activity.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.packageName))
            )
        }
    }

    companion object {
        /** The update feed; RemoteBase points it at another server. */
        const val FEED_URL = "https://downloads.example/waw-recomp/releases/latest.json"
    }
}
