package R

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import com.mw2.recomp.NativeBridge
import org.json.JSONObject
import java.io.File
import java.util.zip.ZipInputStream

/**
 * The custom GPU drivers: one folder each under filesDir/drivers, holding the package's
 * meta.json (name, description, author, packageVersion, vendor, minApi, libraryName) and its
 * library. The chosen one is kept in AppPrefs (driver path and library); "" is the system driver.
 */
object Drivers {
    /** The ids of the drivers the last scan found, in folder order. */
    @JvmField
    val known = LinkedHashSet<String>()

    @JvmStatic
    fun folder(ctx: Context): File = File(ctx.filesDir, "drivers")

    /** The installed drivers: every folder whose meta.json reads and whose library is there. */
    @JvmStatic
    fun installed(ctx: Context): List<DriverInfo> {
        val drivers = (folder(ctx).listFiles() ?: emptyArray()).sortedBy { it.name }.mapNotNull { read(it) }
        synchronized(known) {
            known.clear()
            drivers.forEach { known.add(it.id) }
        }
        return drivers
    }

    /** The driver in [dir], or null when its meta.json is missing or damaged or its library is gone. */
    @JvmStatic
    fun read(dir: File): DriverInfo? =
        try {
            val meta = JSONObject(File(dir, "meta.json").readText())
            val info = DriverInfo(
                dir, meta.getString("name"), meta.optString("description"), meta.optString("author"),
                meta.optString("packageVersion"), meta.getString("libraryName"), meta.optString("vendor"),
                meta.optInt("minApi", 0),
            )
            if (File(dir, info.library).isFile) info else null
        } catch (_: Exception) {
            null
        }

    /**
     * Unpacks a driver package (a zip with meta.json and the library) into its own folder, named
     * after the package's file (its display name, as a document picker gives a document id for its
     * path). A package that does not read as a driver leaves nothing behind.
     */
    @JvmStatic
    fun import(ctx: Context, uri: Uri): ErrorTextFormatter {
        val picked = ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null }
        val name = (picked ?: uri.lastPathSegment ?: "driver").substringAfterLast('/').substringBeforeLast('.')
        val dir = File(folder(ctx), name.ifEmpty { "driver" })
        if (dir.exists()) return FailedOutcome(ctx.getString(com.mw2.recomp.R.string.driver_import_exists, dir.name))
        // Unpacked outside the drivers folder first, so a half-unpacked driver is never listed.
        val unpacked = File(ctx.cacheDir, "driver-import")
        unpacked.deleteRecursively()
        try {
            val input = ctx.contentResolver.openInputStream(uri) ?: return FailedOutcome(uri.toString())
            ZipInputStream(input).use { zip ->
                while (true) {
                    val entry = zip.nextEntry ?: break
                    val out = File(unpacked, entry.name.substringAfterLast('/'))
                    if (entry.isDirectory || out.name.isEmpty()) continue
                    unpacked.mkdirs()
                    out.outputStream().use { zip.copyTo(it) }
                }
            }
            if (read(unpacked) == null) return FailedOutcome(ctx.getString(com.mw2.recomp.R.string.driver_import_not_driver))
            unpacked.copyRecursively(dir)
        } catch (e: Exception) {
            dir.deleteRecursively()
            return FailedOutcome(e.message ?: e.toString())
        } finally {
            unpacked.deleteRecursively()
        }
        return ImportedOutcome(read(dir) ?: return FailedOutcome(dir.name))
    }

    /** Makes [driver] the game's driver; null selects the system driver. */
    @JvmStatic
    fun select(prefs: AppPrefs, driver: DriverInfo?) {
        prefs.setDriverDir(driver?.directory?.path ?: "")
        prefs.setDriverLibrary(driver?.library ?: "")
        prefs.setDriverEnabled(true)
        prefs.sync()
    }

    /**
     * Hands the chosen driver to this process's engine (MainActivity on each refresh, GameActivity in
     * the game process). It is used only when the directory and library are both set and the file
     * exists. Otherwise the system driver is selected, and a chosen driver that is gone is cleared
     * from the prefs and told once through the stored driver notice. Native failures are ignored.
     */
    @JvmStatic
    fun useChosen(ctx: Context, prefs: AppPrefs) {
        val dir = prefs.driverDir()
        val library = prefs.read("driverLibrary")
        val found = dir.isNotEmpty() && library.isNotEmpty() && File(dir, library).exists()
        if (!found && dir.isNotEmpty()) {
            prefs.setDriverDir("")
            prefs.setDriverLibrary("")
            prefs.setDriverNotice(ctx.getString(com.mw2.recomp.R.string.driver_gone, File(dir).name))
        }
        try {
            NativeBridge.nativeSelectDriver(if (found) dir else "", if (found) library else "")
        } catch (_: Throwable) {
        }
    }

    /** The installed driver the chosen folder names, or null for the system driver. */
    @JvmStatic
    fun current(prefs: AppPrefs, drivers: List<DriverInfo>): DriverInfo? =
        drivers.firstOrNull { it.directory.path == prefs.driverDir() }

    /**
     * The driver to recommend: the newest installed one this Android version can load that has
     * not failed the player (see DriverOfferAction), leaving out [except].
     */
    @JvmStatic
    fun recommended(prefs: AppPrefs, drivers: List<DriverInfo>, except: DriverInfo?): DriverInfo? =
        drivers.filter {
            it.minimumApi <= Build.VERSION.SDK_INT && it != except &&
                !prefs.read("driverStatus." + it.id).startsWith("fail")
        }.maxWithOrNull { a, b -> compareVersions(a.version, b.version) }

    /** Compares dotted versions number by number ("24.10" is newer than "24.9"). */
    private fun compareVersions(a: String, b: String): Int {
        val x = a.split('.', '-', ' ').map { it.toIntOrNull() ?: 0 }
        val y = b.split('.', '-', ' ').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        return 0
    }

    /**
     * The rescue offer after the game's last run ended in a native crash inside the driver it
     * runs on: the tombstone's crashing thread has a frame in that driver's library (a custom
     * driver's folder, or the system's Vulkan driver). Null when there is nothing to offer, or the
     * player chose to keep this driver version ("driverRescueKept").
     */
    @JvmStatic
    fun diagnose(ctx: Context, prefs: AppPrefs, drivers: List<DriverInfo>): CrashDiagnosis? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val exit = am.getHistoricalProcessExitReasons(ctx.packageName, 0, 0)
            .firstOrNull { (it.processName ?: "").endsWith(":game") } ?: return null
        if (exit.reason != ApplicationExitInfo.REASON_CRASH_NATIVE) return null
        val tombstone = try {
            exit.traceInputStream?.use { it.readBytes() }
        } catch (_: Exception) {
            null
        } ?: return null
        val log = try {
            RunLog.fromTombstone(tombstone)
        } catch (_: IllegalStateException) {
            return null
        }
        val driver = current(prefs, drivers)
        val library = if (driver != null) driver.directory.path + "/" else "vulkan"
        if (kindOf(log, library) != FailureKind.DRIVER_CRASH) return null
        val id = driver?.id ?: "system"
        val keepKey = id + ":" + (driver?.version ?: Build.VERSION.INCREMENTAL)
        if (keepKey == prefs.read("driverRescueKept")) return null
        val title = driver?.name ?: ctx.getString(com.mw2.recomp.R.string.driver_system)
        // A crashing custom driver can always fall back to the system driver.
        val better = recommended(prefs, drivers, driver)
        val message = better?.name ?: if (driver != null) ctx.getString(com.mw2.recomp.R.string.driver_system) else null
        val why = ctx.getString(com.mw2.recomp.R.string.driver_rescue_why)
        val whyLog = "crashed the game" + (if (log.faulted) " with a memory fault" else "") + " after " + log.lastStep
        prefs.setRescueOffer(keepKey)
        return CrashDiagnosis(id, title, why, whyLog, message, keepKey)
    }

    /** DRIVER_CRASH when a frame of the crash lies in [library] (a path prefix or name part). */
    @JvmStatic
    fun kindOf(log: RunLog, library: String): FailureKind =
        if (log.backtrace.lines().any { it.contains(library) }) FailureKind.DRIVER_CRASH else FailureKind.OTHER
}
