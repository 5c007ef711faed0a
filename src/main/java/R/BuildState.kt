package R

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest

/**
 * The on-device game build. The toolchain folder (filesDir/toolchain) holds the recompiler
 * manifest (manifest.json, read by DriverConfig), the tools it names and the build records
 * (builds.json, read by BuildRecord). runBuild takes each installed executable through PREPARE,
 * TOOLCHAIN, RECOMPILE, COMPILE and LINK into its title's library and publishes each step in
 * [progress]. The "game-build" preferences say whether a build is wanted and keep each library's
 * cache key ("cacheKey.<library>") and the outcome of the last build.
 */
object BuildState {
    /** The build's latest progress snapshot; IDLE and not running between builds. */
    @JvmField
    @Volatile
    var progress = BuildProgress()

    @Volatile
    private var stopped = false

    @Volatile
    private var process: Process? = null

    /** Reads a required JSON array of strings; a missing key throws JSONException. */
    @JvmStatic
    fun readStringList(obj: JSONObject, key: String): ArrayList<String> {
        val array = obj.getJSONArray(key)
        val list = ArrayList<String>(array.length())
        for (i in 0 until array.length()) list.add(array.getString(i))
        return list
    }

    @JvmStatic
    fun toolsDir(ctx: Context): File = File(ctx.filesDir, "toolchain")

    /** Where the build of the title with [id] is installed. */
    @JvmStatic
    fun libraryFile(ctx: Context, id: String): File = File(File(ctx.filesDir, "builds"), "lib$id.so")

    /** A build is offered once the toolchain's manifest is there and a build record fits the installed game. */
    @JvmStatic
    fun canBuild(ctx: Context): Boolean =
        try {
            File(toolsDir(ctx), "manifest.json").isFile && findRecords(ctx, gameDir(ctx)).isNotEmpty()
        } catch (_: Exception) {
            false
        }

    /** Whether a build of the installed game is missing or was made by another toolchain than the one there now. */
    @JvmStatic
    fun needsBuild(ctx: Context): Boolean =
        try {
            val config = config(ctx)
            findRecords(ctx, gameDir(ctx)).any { record -> !libraryFile(ctx, record.library).isFile ||
                config.cacheKey != ctx.getSharedPreferences("game-build", Context.MODE_PRIVATE).getString("cacheKey." + record.library, null) }
        } catch (_: Exception) {
            false
        }

    /** Whether the wanted build is the one for the title update's executable. */
    @JvmStatic
    fun isPatching(ctx: Context): Boolean {
        val sp = ctx.getSharedPreferences("game-build", Context.MODE_PRIVATE)
        return sp.getBoolean("wanted", false) && sp.getBoolean("fromUpdate", false)
    }

    /** Asks a running build to stop: the running tool is ended and no further step starts. */
    @JvmStatic
    fun stopBuild() {
        stopped = true
        process?.destroy()
    }

    /**
     * Runs one build of every title on the calling thread, then stops [service]. A library whose
     * cache key equals its last finished one is skipped. The outcome goes to the "game-build"
     * preferences ("error", and "prompt" for a PromptException) and to the launcher log.
     */
    @JvmStatic
    fun runBuild(service: Service, auto: Boolean) {
        stopped = false
        val sp = service.getSharedPreferences("game-build", Context.MODE_PRIVATE)
        sp.edit().remove("error").remove("prompt").apply()
        progress = BuildProgress(BuildStage.PREPARE, 0, 0, -1L, true)
        try {
            if (build(service, auto)) {
                sp.edit().putBoolean("wanted", false).apply()
                AppLog.write(service, "build: finished")
            }
        } catch (e: PromptException) {
            sp.edit().putBoolean("wanted", false).putString("prompt", e.kind.name).apply()
            AppLog.write(service, "build: waits for the player (" + e.kind.name + ")")
        } catch (e: Exception) {
            // A tool ended by stopBuild fails; that is the stop, not an error.
            if (stopped) {
                AppLog.write(service, "build: stopped")
            } else {
                val text = if (e is RecompException) "the recompiler failed" else e.message ?: e.toString()
                sp.edit().putBoolean("wanted", false).putString("error", text).apply()
                AppLog.write(service, "build: failed: $text")
            }
        }
        process = null
        progress = BuildProgress()
        service.stopSelf()
    }

    /** Every installed title's build, in the records' order; false when one was stopped before its end. */
    private fun build(ctx: Context, auto: Boolean): Boolean {
        if (!File(toolsDir(ctx), "manifest.json").isFile || !File(toolsDir(ctx), "builds.json").isFile) throw PromptException(PromptKind.TOOLCHAIN)
        val records = findRecords(ctx, gameDir(ctx)).ifEmpty { throw RecompException() }
        val config = config(ctx)
        return records.all { build(ctx, auto, it, config) }
    }

    /** The steps of one title's build, with the manifest [config] read once for all of them. */
    private fun build(ctx: Context, auto: Boolean, record: BuildRecord, config: DriverConfig): Boolean {
        val sp = ctx.getSharedPreferences("game-build", Context.MODE_PRIVATE)
        // PREPARE: the build record of the installed executable and the cache key.
        sp.edit().putBoolean("fromUpdate", record.fromUpdate).apply()
        val library = libraryFile(ctx, record.library)
        if (config.cacheKey == sp.getString("cacheKey." + record.library, null) && library.isFile) {
            AppLog.write(ctx, "build: " + record.library + " is up to date")
            return true
        }
        val executable = File(config.gameDir, record.executable)
        if (!record.sha256.contains(sha256(executable))) {
            val version = xexVersion(executable)
            if (version != null && record.versions.contains(version)) throw ExecutableVersionException(record.executable, version)
            throw RecompException()
        }
        if (auto && !charging(ctx)) throw PromptException(PromptKind.CHARGER)

        // TOOLCHAIN: every tool the manifest names must be there and runnable.
        val tools = listOf(config.recompTool, config.analyseTool, File(config.toolFile("llvm"), "clang"))
        tools.forEachIndexed { i, tool ->
            progress = BuildProgress(BuildStage.TOOLCHAIN, tools.size, i, -1L, true)
            if (!tool.isFile || !(tool.canExecute() || tool.setExecutable(true))) throw PromptException(PromptKind.TOOLCHAIN)
        }
        if (stopped) return false

        // RECOMPILE: the analyser finds the jump tables, the recompiler writes ppc_recomp.*.cpp from them.
        val outDir = File(config.sourceDir, record.folder)
        outDir.deleteRecursively()
        outDir.mkdirs()
        val tables = File(outDir, record.tables)
        progress = BuildProgress(BuildStage.RECOMPILE, 2, 0, -1L, true)
        if (!run(listOf(config.analyseTool.path, executable.path, tables.path), outDir)) throw RecompException()
        if (stopped) return false
        progress = BuildProgress(BuildStage.RECOMPILE, 2, 1, -1L, true)
        if (!run(listOf(config.recompTool.path, executable.path, tables.path, outDir.path), outDir)) throw RecompException()
        val sources = (outDir.listFiles(RecompFileFilter(1)) ?: emptyArray()).sortedBy { it.name }
        if (sources.isEmpty()) throw RecompException()
        if (stopped) return false

        // COMPILE: each source with the manifest's compile command and the record's defines.
        val objects = ArrayList<String>()
        val started = System.currentTimeMillis()
        for ((i, source) in sources.withIndex()) {
            val eta = if (i == 0) -1L else (System.currentTimeMillis() - started) / i * (sources.size - i) / 1000
            progress = BuildProgress(BuildStage.COMPILE, sources.size, i, eta, true)
            val obj = File(outDir, source.name.removeSuffix(".cpp") + ".o")
            val command = ArrayList<String>(config.compileArgs.map { it.toString() })
            record.defines.forEach { command.add("-D$it") }
            command.addAll(listOf("-c", source.path, "-o", obj.path))
            if (!run(command, outDir)) {
                if (stopped) return false
                throw Problem("compiling " + source.name + " failed", null)
            }
            objects.add(obj.path)
        }

        // LINK: prefix, the output, the objects, suffix.
        progress = BuildProgress(BuildStage.LINK, 1, 0, -1L, true)
        library.parentFile?.mkdirs()
        val link = ArrayList<String>(config.linkPrefixArgs.map { it.toString() })
        link.addAll(listOf("-o", library.path))
        link.addAll(objects)
        link.addAll(config.linkSuffixArgs.map { it.toString() })
        if (!run(link, outDir)) {
            if (stopped) return false
            throw Problem("linking " + library.name + " failed", null)
        }
        sp.edit().putString("cacheKey." + record.library, config.cacheKey).apply()
        return true
    }

    private fun gameDir(ctx: Context): File = File(AppPrefs(ctx).gamePath())

    private fun config(ctx: Context) =
        DriverConfig(JSONObject(File(toolsDir(ctx), "manifest.json").readText()), toolsDir(ctx), File(ctx.filesDir, "build"), gameDir(ctx))

    /** For each known title whose executable is installed, its first build record (toolchain builds.json). */
    private fun findRecords(ctx: Context, gameDir: File): List<BuildRecord> {
        val records = JSONArray(File(toolsDir(ctx), "builds.json").readText())
        return (0 until records.length()).map { BuildRecord(records.getJSONObject(it)) }
            .filter { it.libraryEntry != null && gameDir.path.isNotEmpty() && File(gameDir, it.executable).isFile }.distinctBy { it.library }
    }

    /** Runs one tool, its output going to the launcher's build log; false when it fails or is stopped. */
    private fun run(command: List<String>, dir: File): Boolean {
        if (stopped) return false
        val p = ProcessBuilder(command).directory(dir).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.appendTo(File(dir.parentFile, "build.log"))).start()
        process = p
        val code = p.waitFor()
        process = null
        return code == 0 && !stopped
    }

    /** The lower-case hex SHA-256 of a file. */
    @JvmStatic
    fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(1 shl 16)
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                digest.update(buffer, 0, n)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /** The version in a XEX2 file's execution info (optional header 0x40006), or null. */
    private fun xexVersion(file: File): Long? =
        RandomAccessFile(file, "r").use { f ->
            if (f.length() < 24) return null
            f.seek(0)
            if (f.readInt() != 0x58455832) return null
            f.seek(20)
            val count = f.readInt()
            if (count < 1 || count > 64 || 24L + count * 8L > f.length()) return null
            for (i in 0 until count) {
                f.seek(24L + i * 8L)
                val key = f.readInt()
                val offset = f.readInt().toLong() and 0xffffffffL
                if (key == 0x00040006 && offset + 8 <= f.length()) {
                    f.seek(offset + 4)
                    return f.readInt().toLong() and 0xffffffffL
                }
            }
            null
        }

    /** Plugged in, or above the battery level set for automatic builds ("updateCodeBattery"). */
    private fun charging(ctx: Context): Boolean {
        val battery = ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return true
        if (battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0) return true
        val level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
        return level < 0 || level * 100 / scale >= AppPrefs(ctx).shared().getInt("updateCodeBattery", 0)
    }
}
