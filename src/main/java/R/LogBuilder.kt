package R

import com.mw2.recomp.MainActivity
import com.mw2.recomp.NativeBridge
import com.mw2.recomp.R
import launcher.LauncherUtils
import java.io.File

/**
 * Builds the full log that the log report's full-log and send buttons and the bug report's share
 * button hand on: app and device, renderer, the crash files, then the tails of game.log and
 * launcher.log and the native session tail.
 */
object LogBuilder {
    @JvmStatic
    fun buildLog(activity: MainActivity, nativeTail: String): String {
        val builder = StringBuilder()
        builder.append(activity.getString(R.string.app_name)).append(' ').append(AppInfo.versionName(activity))
        builder.append(" \u00b7 build 679ea3d\n")
        builder.append(activity.deviceSummary()).append('\n')
        // Like the native log tail, the renderer is asked only once the launcher has loaded.
        val renderer = if (activity.launcherReady) {
            try { NativeBridge.nativeRendererInfo() } catch (_: Throwable) { "" }
        } else ""
        if (!renderer.isBlank()) {
            builder.append("renderer: ").append(renderer.split('|').joinToString(" \u00b7 ")).append('\n')
        }
        // Each section is a tail, so a long log still fits a dialog and a share intent.
        for ((name, max) in listOf("last-crash-game.txt" to 16000, "last-crash-launcher.txt" to 16000, "game.log" to 65536, "launcher.log" to 32768)) {
            section(builder, name, LauncherUtils.readTail(File(activity.filesDir, name), max))
        }
        section(builder, "session", nativeTail)
        return builder.toString()
    }

    /** Appends a titled section; blank text leaves it out. */
    private fun section(builder: StringBuilder, title: String, text: String) {
        if (text.isBlank()) return
        builder.append("\n===== ").append(title).append(" =====\n")
        builder.append(text.trimEnd()).append('\n')
    }
}
