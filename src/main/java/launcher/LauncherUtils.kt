package launcher

import R.AppPrefs
import R.DiscVerifier
import R.ErrorTextFormatter
import R.GameTitle
import R.LegacyDrivers
import android.content.Context
import android.view.Display
import android.view.Window
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile

/**
 * Small helpers of the main screen: log tails, the setup state it shows, the display mode, the
 * chosen disc image and the title played last.
 */
object LauncherUtils {
    /** The disc hashing pass while it runs; the setup status shows it before anything else. */
    val runningTask: Any?
        get() = DiscVerifier.hashTask

    /** The last chosen disc image that still resolved. */
    @Volatile
    var lastImage: String? = null

    /** The last [maxBytes] bytes of [file] as text; "" when it is missing or cannot be read. */
    fun readTail(file: File, maxBytes: Int): String =
        try {
            RandomAccessFile(file, "r").use { raf ->
                val start = (raf.length() - maxBytes).coerceAtLeast(0L)
                val bytes = ByteArray((raf.length() - start).toInt())
                raf.seek(start)
                raf.readFully(bytes)
                String(bytes, Charsets.UTF_8)
            }
        } catch (_: IOException) {
            ""
        }

    /** How many titles have their title-update package stored (the patch), out of how many titles. */
    fun patchProgress(ctx: Context): Pair<Int, Int> =
        Pair(GameTitle.gameTitles.count { LegacyDrivers.hasDriver(ctx, it.path) }, GameTitle.gameTitles.size)

    /** Whether the patch is stored for some titles. */
    fun hasPartialPatch(ctx: Context): Boolean = patchProgress(ctx).first > 0

    /** Whether the patch is stored for every title. */
    fun isPatchComplete(ctx: Context): Boolean = patchProgress(ctx).let { it.first == it.second }

    /**
     * Whether the disc image the game in [gamePath] was installed from is gone. Only a file path
     * can be checked; a content Uri counts as present.
     */
    fun isSourceMissing(gamePath: String, sourcePath: String): Boolean =
        gamePath.isNotEmpty() && sourcePath.isNotEmpty() && !sourcePath.startsWith("content:") && !File(sourcePath).exists()

    /**
     * Asks for the display mode of the current size with the lowest refresh rate that reaches
     * [target] (3% tolerance, as the display notice counts it). Nothing changes when no mode does.
     */
    fun applyRefreshRate(window: Window, display: Display?, target: Int) {
        if (display == null) return
        val current = display.mode
        val mode = display.supportedModes
            .filter { it.physicalWidth == current.physicalWidth && it.physicalHeight == current.physicalHeight }
            .filter { it.refreshRate >= target * 0.97f }
            .minByOrNull { it.refreshRate } ?: return
        val attributes = window.attributes
        if (attributes.preferredDisplayModeId != mode.modeId) {
            attributes.preferredDisplayModeId = mode.modeId
            window.attributes = attributes
        }
    }

    /** The stored image [location] when it can still be opened, else null. */
    fun resolveImage(ctx: Context, location: String): String? =
        try {
            ErrorTextFormatter.openChannel(ctx, location).close()
            location
        } catch (_: Exception) {
            null
        }

    fun rememberImage(location: String) {
        lastImage = location
    }

    /** The title launched last and when (ms), from the launcher's settings; the first title when none was. */
    fun lastPlayed(ctx: Context): Pair<GameTitle, Long> {
        val prefs = AppPrefs(ctx).shared()
        val title = GameTitle.allGames.firstOrNull { it.name == prefs.getString("lastTitle", "") } ?: GameTitle.allGames.first()
        return Pair(title, prefs.getLong("lastPlayed", 0L))
    }

    /** Records [title] as the one launched last. */
    fun setLastPlayed(ctx: Context, title: GameTitle) {
        AppPrefs(ctx).shared().edit().putString("lastTitle", title.name).putLong("lastPlayed", System.currentTimeMillis()).apply()
    }
}
