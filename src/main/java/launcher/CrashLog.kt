package launcher

import android.content.Context
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter

/**
 * The launcher's crash record: a file in filesDir holding the last uncaught crash of the launcher
 * process. The crash dialog on start offers it, and its OK button deletes it.
 */
object CrashLog {
    /** Where the handler writes the record; set by [install], null until then. */
    @Volatile
    private var filesDir: File? = null

    /** Name of the crash record in filesDir. */
    @JvmStatic
    fun latestName(): String = "last-crash-launcher.txt"

    /** The text of the record [name] in filesDir, or "" when there is none. */
    @JvmStatic
    fun read(ctx: Context, name: String): String {
        val file = File(ctx.filesDir, name)
        return if (file.isFile) file.readText() else ""
    }

    /**
     * Records uncaught crashes of this process: the crashing thread and the stack trace replace
     * the record, then the handler that was in place before runs as usual. The handler is
     * installed once per process; later calls only update where it writes.
     */
    @JvmStatic
    fun install(ctx: Context) {
        val first = filesDir == null
        filesDir = ctx.applicationContext.filesDir
        if (!first) return
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            try {
                val text = StringWriter()
                text.append("FATAL EXCEPTION: ").append(thread.name).append('\n')
                e.printStackTrace(PrintWriter(text))
                File(filesDir, latestName()).writeText(text.toString())
            } catch (_: Throwable) {
                // A record that cannot be written must not hide the crash itself.
            }
            previous?.uncaughtException(thread, e)
        }
    }
}
