package R

import android.content.Context

/** What a bug report names: the game of this flavour and the app version. */
object AppInfo {
    /** The game's id (as PerfReporter.variant names it) and the name the issue form lists. */
    @JvmField
    val game: Pair<String, String> = Pair("mw2", "MW2")

    /** The installed version name, "" when the package manager has none. */
    @JvmStatic
    fun versionName(ctx: Context): String = try {
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""
    } catch (_: Throwable) {
        ""
    }
}
