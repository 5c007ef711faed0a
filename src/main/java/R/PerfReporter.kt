/*
 * Collects consent for performance reporting and uploads queued session lines for this game
 * flavor. The opt-in dialog stores a choice in the "perf" preferences, and isOptedIn and
 * flushQueue read it; declining deletes current.txt and queue.txt in the perf directory.
 * flushQueue reads queue lines in order, drops old ones by their leading day number, posts each
 * payload through openPerfConnection, and rewrites queue.txt after every handled line. The shared
 * lock keeps a decline's deletions and a flush from interleaving. installId, buildDeviceInfo and
 * checkHealth supply a per-month id, device fields and a cached reachability flag.
 */
package R

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.os.Build
import androidx.appcompat.app.AlertDialog
import com.mw2.recomp.MainActivity
import com.mw2.recomp.R
import java.io.File
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Opt-in performance reporting: session lines are queued on disk and posted to the perf
 * endpoint; a copy of the last 50 accepted lines stays in sent.txt.
 */
object PerfReporter {

    const val INGEST_URL = "https://mw3.recomp.example/perf"
    private const val RETENTION_DAYS = 30

    /**
     * Held by applyJoinFlag's deletions and for the whole of flushQueue, so a decline cannot
     * delete the queue while a flush is rewriting it.
     */
    private val lock = Any()
    /**
     * Holds a context weakly so this process-wide object does not keep an activity alive; it
     * starts empty.
     */
    var contextRef: WeakReference<Context?> = WeakReference(null)

    /** Repo name of this app flavor's game; null when the flavor has no perf reporting. */
    @JvmField
    val variant: String? = when {
        // The first matching condition wins, so the order of these checks decides the name when
        // several flags are true; null turns off isOptedIn, flushQueue and the prompt flag in
        // PerfSession.
        GameTitle.isBo3 -> "bo3"
        GameTitle.isUnreportedTitle -> null
        GameTitle.isMw3 -> "mw3"
        GameTitle.isCod4 -> "cod4"
        GameTitle.isAw -> "aw"
        else -> "mw2"
    }
    @JvmField
    val privacyUrl = "https://github.com/recomp-dev/${variant ?: "mw3"}-recomp/blob/main/PRIVACY.md"

    /** Asks whether to send performance data; the answer is stored by [applyJoinFlag]. */
    fun showOptInDialog(activity: MainActivity) {
        // Only the application context is captured by the button callbacks, so they do not hold
        // the activity after the dialog closes.
        val appContext = activity.applicationContext
        val dlg = AlertDialog.Builder(activity)
        dlg.setTitle(2131689985)
        val text = activity.getString(2131689984, privacyUrl)
        val view = createScrollText(activity, text)
        dlg.setView(view)
        dlg.setPositiveButton(2131689996) { _, _ -> applyJoinFlag(appContext, true) }
        dlg.setNegativeButton(2131689990) { _, _ -> applyJoinFlag(appContext, false) }
        // The neutral button and cancelling store nothing, so the stored choice stays as it was, 0
        // if never answered.
        dlg.setNeutralButton(2131689987) { _, _ -> }
        dlg.setOnCancelListener { }
        dlg.show()
    }

    /** Stores the choice (1 = yes, 2 = no); declining also drops the pending data. */
    fun applyJoinFlag(context: Context, join: Boolean) {
        // apply() writes to disk asynchronously, but the new value is visible to isOptedIn at once
        // through the in-memory preferences.
        context.getSharedPreferences("perf", Context.MODE_PRIVATE).edit().putInt("choice", if (join) 1 else 2).apply()
        if (!join) {
            synchronized(lock) {
                File(perfDir(context), "current.txt").delete()
                File(perfDir(context), "queue.txt").delete()
            }
        }
    }

    /**
     * Only an explicit 1 counts; 0 (never asked) and 2 (declined) both read as not opted in.
     */
    fun isOptedIn(context: Context): Boolean = variant != null &&
            context.getSharedPreferences("perf", Context.MODE_PRIVATE).getInt("choice", 0) == 1

    /** Opens a connection to the perf endpoint; null unless the URL is https. */
    fun openPerfConnection(path: String): HttpURLConnection? {
        val url = URL(RemoteBase.rebase(INGEST_URL) + path)
        // Callers treat null as failure: flushQueue maps it to code 0 and retries later, and
        // checkHealth maps it to false.
        if (url.protocol != "https") return null
        val conn = url.openConnection() as HttpURLConnection
        conn.connectTimeout = 15000
        conn.readTimeout = 15000
        // Redirects are not followed, so a 3xx comes back as its own code, and flushQueue then
        // keeps the line and stops.
        conn.instanceFollowRedirects = false
        return conn
    }

    fun perfDir(ctx: Context): File {
        val dir = File(ctx.filesDir, "perf")
        // mkdirs runs on every access, so later reads and writes need no existence check; its
        // result is ignored.
        dir.mkdirs()
        return dir
    }

    /** True while the app's ":game" process is alive. */
    fun isGameRunning(ctx: Context): Boolean = try {
        // Any failure, including a missing service, reports the game as not running.
        val processes = ctx.getSystemService(ActivityManager::class.java)?.runningAppProcesses ?: emptyList()
        processes.any { it.processName == ctx.packageName + ":game" }
    } catch (e: Throwable) { false }

    /** Random install id, renewed when the UTC month of [timeMs] changes. */
    fun installId(ctx: Context, timeMs: Long): String {
        val prefs = ctx.getSharedPreferences("perf", Context.MODE_PRIVATE)
        val format = SimpleDateFormat("yyyy-MM", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        val month = format.format(Date(timeMs))
        val saved = prefs.getString("install", null)
        // The saved id is reused only if it was made in the same UTC month and is exactly 32
        // lowercase hex characters; otherwise a new one replaces it.
        if (prefs.getString("installMonth", null) == month && saved != null &&
            Regex("[0-9a-f]{32}").matches(saved)
        ) {
            return saved
        }
        val bytes = ByteArray(16)
        SecureRandom().nextBytes(bytes)
        // The 16 random bytes become 32 lowercase hex digits, which matches the check above; a
        // negative byte still formats as two unsigned digits.
        val id = bytes.joinToString("") { "%02x".format(it) }
        prefs.edit().putString("install", id).putString("installMonth", month).apply()
        return id
    }

    fun buildDeviceInfo(): Map<String, String> {
        val model = Build.MANUFACTURER + " " + Build.MODEL
        // SOC fields exist only from API 31, so older devices report just "board X" instead of
        // "Vendor Model, board X".
        val soc = if (Build.VERSION.SDK_INT >= 31) Build.SOC_MANUFACTURER + " " + Build.SOC_MODEL + ", " else ""
        return mapOf(
            "model" to model,
            "chip" to soc + "board " + Build.BOARD,
            "android" to Build.VERSION.RELEASE,
            "app" to "0.1.2 (679ea3d)",
        )
    }

    fun readQueue(ctx: Context): List<String> = try {
        // Blank lines are skipped, and a missing or unreadable file reads as an empty queue.
        File(perfDir(ctx), "queue.txt").readLines().filter { !it.isBlank() }
    } catch (e: Throwable) { emptyList() }

    /** Posts the queued lines in order. True when the queue is empty afterwards
     *  (also when not opted in). */
    fun flushQueue(ctx: Context): Boolean {
        val now = System.currentTimeMillis()
        return synchronized(lock) {
            if (variant == null || !isOptedIn(ctx)) return@synchronized true
            // Lines start with their day number; older ones are dropped.
            val cutoffDays = now / 86400000L - RETENTION_DAYS
            // Day numbers count days since the epoch. With now at day 20000 the cutoff is 19970,
            // so a line tagged 19970 or earlier is dropped, and so is one whose prefix is not a
            // number (read as 0).
            val lines = readQueue(ctx).filter {
                val day = it.substringBefore('\t').toLongOrNull() ?: 0L
                day > cutoffDays
            }.toMutableList()
            val dateUtc = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(now))
            while (lines.isNotEmpty()) {
                val body = lines.first()
                // The payload is the text after the first tab; a line with no tab is sent whole.
                val payload = body.substringAfter('\t', body)
                val code = try {
                    val conn = openPerfConnection("")
                    if (conn == null) 0 else {
                        conn.requestMethod = "POST"
                        conn.doOutput = true
                        conn.setRequestProperty("Content-Type", "application/json")
                        conn.outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)) }
                        conn.responseCode
                    }
                } catch (e: Throwable) { 0 }
                if (code == 200) {
                    val sent = try { File(perfDir(ctx), "sent.txt").readLines() } catch (e: Throwable) { emptyList() }
                    // Each accepted payload is stored with a date prefix, and only the newest 50
                    // lines are kept.
                    val newSent = (sent + ("$dateUtc\t$payload")).takeLast(50)
                    File(perfDir(ctx), "sent.txt").writeText(newSent.joinToString("\n"))
                } else if (code in 400..499 && code != 429) {
                    // Rejected for good: drop the line.
                } else {
                    break // transient / rate-limited: stop, the next run retries
                }
                // The queue file is rewritten after each accepted or rejected line, so a later
                // failure or crash never resends a handled line. Lines dropped by the cutoff leave
                // the file only on this first rewrite.
                lines.removeAt(0)
                File(perfDir(ctx), "queue.txt").writeText(lines.joinToString("\n"))
            }
            // False means a line is still waiting after a transient failure.
            return@synchronized lines.isEmpty()
        }
    }

    /** GET /health; the result is cached for a day unless [force] is set. */
    fun checkHealth(ctx: Context, force: Boolean = false): Boolean {
        val prefs = ctx.getSharedPreferences("perf", Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // The range test also rejects a negative age, so a clock set backwards forces a fresh
        // check instead of trusting the cache.
        if (!force && now - prefs.getLong("healthAt", 0L) in 0L until 86_400_000L) {
            return prefs.getBoolean("health", false)
        }
        val ok = try {
            // A null connection or any error counts as unhealthy, and that result is cached for a
            // day just like a success.
            openPerfConnection("/health")?.responseCode == 200
        } catch (e: Throwable) { false }
        prefs.edit().putLong("healthAt", now).putBoolean("health", ok).apply()
        return ok
    }

    /** Shows the privacy statement; [back] runs on continue or cancel. */
    @JvmStatic
    fun showInfoDialog(activity: Activity, back: () -> Unit) {
        val dlg = AlertDialog.Builder(activity)
        dlg.setTitle(R.string.diag_start_info_title)
        val link = PrivacyText.link
        val view = createScrollText(activity,
            PrivacyText.summary(link) + "\n\n" + activity.getString(R.string.opt_info_text_more) + "\n" +
                    link)
        dlg.setView(view)
        dlg.setPositiveButton(R.string.oob_continue) { _, _ -> back() }
        // Cancelling also runs back, so the caller continues whether the user taps continue or
        // dismisses the dialog.
        dlg.setOnCancelListener { back() }
        dlg.show()
    }

    /** ScrollView holding a TextView with web links made clickable. */
    fun createScrollText(activity: Activity, text: String): android.widget.ScrollView {
        val tv = android.widget.TextView(activity)
        // Padding is based on 16dp scaled by density. At density 2.0, p = 32, so the sides get 48
        // px, the top 16 px and the bottom 0.
        val p = (16 * activity.resources.displayMetrics.density).toInt()
        val half = p / 2
        val side = p + half
        tv.setPadding(side, half, side, 0)
        tv.textSize = 13f
        tv.text = text
        android.text.util.Linkify.addLinks(tv, android.text.util.Linkify.WEB_URLS)
        val sv = android.widget.ScrollView(activity)
        sv.addView(tv)
        return sv
    }

}
