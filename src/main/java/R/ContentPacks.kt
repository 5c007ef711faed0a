package R

import android.content.Context
import launcher.DlcManager

/** What the installed DLC packs hold for the menu: whether there are any, and their levels. */
object ContentPacks {
    /** A level a pack brings: its map name (the zone file's name). */
    class Level(@JvmField val name: String)

    /** Whether DLC packs were found at the last DlcManager.refresh. */
    val packsInstalled: Boolean
        get() = DlcManager.packs.isNotEmpty()

    /**
     * The levels of the installed packs, pack by pack: each zone file (.ff) of a pack except the
     * "_load" zones that only carry a level's loading screen.
     */
    @JvmStatic
    fun installedLevels(ctx: Context): List<Level> {
        DlcManager.refresh(ctx)
        return DlcManager.packs.flatMap { pack ->
            (pack.listFiles() ?: emptyArray()).map { it.name }
                .filter { it.endsWith(".ff") && !it.endsWith("_load.ff") }
                .sorted()
                .map { Level(it.removeSuffix(".ff")) }
        }
    }
}
