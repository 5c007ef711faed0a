package launcher

import android.content.Context
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter

/**
 * The crash records: files in filesDir holding the last uncaught crash of the launcher process and
 * of the game's ":game" process. The crash dialog on start offers the newest, and its OK button
 * deletes it.
 */
object CrashLog {
    /** Where the handler writes the record; set by [install], null until then. */
    @Volatile
    private var filesDir: File? = null
    /** The record this process writes; set by [install]. */
    @Volatile
    private var recordName = "last-crash-launcher.txt"

    /** Name of the newest crash record in filesDir (the launcher's when there is none). */
    @JvmStatic
    fun latestName(ctx: Context): String =
        listOf("last-crash-launcher.txt", "last-crash-game.txt").maxBy { File(ctx.filesDir, it).lastModified() }

    /** The text of the record [name] in filesDir, or "" when there is none. */
    @JvmStatic
    fun read(ctx: Context, name: String): String {
        val file = File(ctx.filesDir, name)
        return if (file.isFile) file.readText() else ""
    }

    /**
     * Records uncaught crashes of this process: the crashing thread and the stack trace replace
     * the record [name], then the handler that was in place before runs as usual. The handler is
     * installed once per process; later calls only update where it writes.
     */
    @JvmStatic
    fun install(ctx: Context, name: String = "last-crash-launcher.txt") {
        val first = filesDir == null
        filesDir = ctx.applicationContext.filesDir
        recordName = name
        if (!first) return
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            try {
                val text = StringWriter()
                text.append("FATAL EXCEPTION: ").append(thread.name).append('\n')
                e.printStackTrace(PrintWriter(text))
                File(filesDir, recordName).writeText(text.toString())
            } catch (_: Throwable) {
                // A record that cannot be written must not hide the crash itself.
            }
            previous?.uncaughtException(thread, e)
        }
    }
}
