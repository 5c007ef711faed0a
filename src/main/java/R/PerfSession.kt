/*
 * Captures, at construction, the report variant, whether the user opted in, whether the opt-in
 * question is still unanswered, and the power manager; these values are not refreshed if the
 * choice changes later. While opted in, the session's line is kept in current.txt and moves to the
 * end of queue.txt, which PerfReporter.flushQueue sends, when the session ends; while the question
 * is unanswered, the first resume writes the "played" file, after which the launcher asks.
 */
package R

import android.content.Context
import android.os.Build
import android.os.PowerManager
import com.mw2.recomp.GameActivity
import org.json.JSONObject
import java.io.File

/**
 * Perf-reporting state of one game session.
 */
class PerfSession(
    val activity: GameActivity,
    val title: GameTitle,
    val prefs: AppPrefs,
) {
    /** The hottest thermal status seen at a pause; -1 before the first one. */
    var sessionState: Int = -1
    /** How often the game was resumed in this session. */
    var counter: Int = 0
    var resumedAt: Long = 0L
    var playedMs: Long = 0L

    val variantName: String? = PerfReporter.variant
    val optedIn: Boolean = PerfReporter.isOptedIn(activity)
    /** True while the user has not answered the opt-in question yet. */
    val wantsPrompt: Boolean = variantName != null &&
            activity.getSharedPreferences("perf", Context.MODE_PRIVATE).getInt("choice", 0) == 0
    val powerManager: PowerManager = activity.getSystemService(Context.POWER_SERVICE) as PowerManager

    /** The queue line: the day number, a tab, then the JSON payload PerfReporter posts. */
    fun line(now: Long): String {
        val payload = JSONObject(PerfReporter.buildDeviceInfo())
        payload.put("game", variantName).put("title", title.name).put("install", PerfReporter.installId(activity, now))
            .put("seconds", playedMs / 1000).put("resumes", counter).put("thermal", sessionState)
            .put("driver", prefs.shared().getString("driverLibrary", "").orEmpty().ifEmpty { "system" })
        return "${now / 86400000L}\t$payload"
    }

    /** The first resume marks the game played and queues a line a killed session left behind. */
    fun resume(now: Long) {
        if (counter == 0) {
            if (wantsPrompt) File(PerfReporter.perfDir(activity), "played").writeText("")
            if (optedIn) queueCurrent()
        }
        counter++
        resumedAt = now
    }

    /** Adds the time played and the thermal status, then keeps the line so far in current.txt. */
    fun pause(now: Long) {
        playedMs += now - resumedAt
        if (Build.VERSION.SDK_INT >= 29) sessionState = maxOf(sessionState, powerManager.currentThermalStatus)
        if (optedIn) File(PerfReporter.perfDir(activity), "current.txt").writeText(line(now))
    }

    /** Moves the line in current.txt to the end of queue.txt (whose last line has no newline). */
    fun queueCurrent() {
        val current = File(PerfReporter.perfDir(activity), "current.txt")
        if (!current.isFile) return
        File(PerfReporter.perfDir(activity), "queue.txt").appendText("\n" + current.readText().trim())
        current.delete()
    }
}
