package R

import android.app.Activity
import android.app.ApplicationExitInfo
import android.content.Intent
import android.os.Build
import com.mw2.recomp.GameActivity
import com.mw2.recomp.GameService
import java.io.File
import launcher.LauncherUtils

/**
 * The games this launcher starts. [id] names the title's build ([BuildRecord.library]), [path]
 * its folder under the install dir, and [executable] the disc path of its xex, which the install
 * copies into the game folder.
 */
enum class GameTitle(@JvmField val id: String, @JvmField val path: String, @JvmField val executable: String) {
    MULTIPLAYER("mp", "mp", "default_mp.xex"),
    CAMPAIGN("sp", "sp", "default.xex");

    /** Whether the title's installed files are in [gamePath]; an empty path holds nothing. */
    fun isInstalledAt(gamePath: String): Boolean =
        gamePath.isNotEmpty() && File(gamePath, executable).isFile

    /** Whether this app serves the title at all. */
    fun isAvailable(): Boolean = this != MULTIPLAYER || hasMultiplayer

    /** The Vulkan version the title's renderer needs, packed as Android reports it (1.1). */
    fun requirement(): Int = (1 shl 22) or (1 shl 12)

    /** Whether this title accepts the disc image at [image]: its hash was found to be the supported disc's. */
    fun matches(image: String): Boolean = DiscVerifier.discHashes[image] == DiscMatch.SAME

    /** The title's data folder (saves and settings) under the install dir. */
    fun dataDir(installDir: File): File = File(installDir, path)

    companion object : PathMatcher() {
        /** The install layout this launcher writes; installs recorded with an older one are redone. */
        const val INSTALL_FORMAT = 1

        /** The Xbox title id of the supported disc. */
        const val titleId: Long = 0x41560817L

        @JvmField val allGames: List<GameTitle> = listOf(MULTIPLAYER, CAMPAIGN)
        @JvmField val titles: ArrayList<GameTitle> = ArrayList(allGames)
        @JvmField val gameTitles: ArrayList<GameTitle> = titles
        /** Titles whose executables a game disc must hold; the last one's xex carries [titleId]. */
        @JvmField val requiredTitles: ArrayList<GameTitle> = titles
        @JvmField val currentId: Long? = titleId
        /** The title whose supported disc the images are checked against (see ErrorTextFormatter.findDisc). */
        @JvmField val discTitle: Long = titleId

        // Flavour flags: this app is the mw2 flavour.
        @JvmField val isMw3 = false
        @JvmField val isBo3 = false
        @JvmField val isCod4 = false
        @JvmField val isAw = false
        @JvmField val isUnreportedTitle = false
        @JvmField val titleUpdate5 = false
        @JvmField val discVersionOnly = false
        @JvmField val showsDiscVersion = false
        @JvmField val noTitleUpdate6 = false
        @JvmField val hasZombies = false
        @JvmField val zombiesInCampaign = false
        @JvmField val hasVariants = false
        @JvmField val primaryVariant = false
        @JvmField val importOldSaves = false
        @JvmField val hasMultiplayer = true
        @JvmField val botsSupported = true
        @JvmField val hasContentFolder = true
        @JvmField val supported = true
        @JvmField val setupEnabled = true
        @JvmField val settingsEnabled = true

        /**
         * Starts the game service, then the game in its own process with the title, option and args;
         * every launch passes here, so it records the title as the one played last.
         */
        @JvmStatic
        fun launch(activity: Activity, title: GameTitle, option: String, args: String) {
            LauncherUtils.setLastPlayed(activity, title)
            activity.startService(Intent(activity, GameService::class.java))
            val intent = Intent(activity, GameActivity::class.java)
            intent.putExtra("title", title.name)
            intent.putExtra("option", option)
            intent.putExtra("args", args)
            activity.startActivity(intent)
        }

        /** Whether the files in [gamePath] were installed in an older layout and must be installed again. */
        @JvmStatic
        fun needsReinstall(gamePath: String, installedVersion: Int): Boolean =
            gamePath.isNotEmpty() && installedVersion in 1 until INSTALL_FORMAT

        /**
         * One line on how the game process last ended. A native crash is told by its tombstone:
         * the signal and, when known, its cause or abort message.
         */
        @JvmStatic
        fun exitSummary(info: ApplicationExitInfo): String? {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
            val description = info.description ?: ""
            return when (info.reason) {
                ApplicationExitInfo.REASON_CRASH_NATIVE -> {
                    val tombstone = try {
                        info.traceInputStream?.use { it.readBytes() }
                    } catch (_: Throwable) {
                        null
                    }
                    val detail = if (tombstone != null) tombstoneSummary(tombstone) else null
                    "game: native crash" + (detail ?: description.ifEmpty { null })?.let { " ($it)" }.orEmpty()
                }
                ApplicationExitInfo.REASON_CRASH -> "game: crashed" + description.ifEmpty { null }?.let { " ($it)" }.orEmpty()
                ApplicationExitInfo.REASON_ANR -> "game: stopped responding"
                ApplicationExitInfo.REASON_LOW_MEMORY -> "game: closed by the system for memory"
                ApplicationExitInfo.REASON_SIGNALED -> "game: killed by signal " + info.status
                else -> null
            }
        }

        /** Signal name plus the first cause or abort message of a tombstone, or null when it has neither. */
        private fun tombstoneSummary(bytes: ByteArray): String? {
            var signal: String? = null
            var cause: String? = null
            var abort: String? = null
            try {
                val reader = ProtoReader(bytes, 0, bytes.size)
                while (reader.readField()) {
                    when (reader.fieldNumber) {
                        10 -> {
                            val sig = ProtoReader(bytes, reader.fieldStart, reader.fieldEnd)
                            while (sig.readField()) if (sig.fieldNumber == 2) signal = sig.readString()
                        }
                        14 -> abort = reader.readString()
                        15 -> if (cause == null) {
                            val c = ProtoReader(bytes, reader.fieldStart, reader.fieldEnd)
                            while (c.readField()) if (c.fieldNumber == 1) cause = c.readString()
                        }
                    }
                }
            } catch (_: IllegalStateException) {
            }
            val parts = listOfNotNull(signal, cause ?: abort?.ifEmpty { null })
            return if (parts.isEmpty()) null else parts.joinToString(": ")
        }
    }
}
