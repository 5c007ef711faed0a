package launcher

import R.AppPrefs
import R.GameTitle
import android.content.Context
import java.io.File
import java.util.Locale

/**
 * The DLC packs installed with the game: each is a folder in the game's content folder
 * (content/0000000000000000/<title id>/00000002, the Xbox 360 place for downloadable content).
 */
object DlcManager {
    /** The installed packs, by name, as the last [refresh] found them. */
    @Volatile
    var packs: List<File> = emptyList()

    /** The content folder of the game installed at [gamePath]. */
    fun contentDir(gamePath: String): File =
        File(gamePath, "content/0000000000000000/" + String.format(Locale.US, "%08X", GameTitle.titleId) + "/00000002")

    /** Looks for the packs again; with no game folder there are none. */
    fun refresh(ctx: Context) {
        val gamePath = AppPrefs(ctx).gamePath()
        packs = if (gamePath.isEmpty()) emptyList()
        else (contentDir(gamePath).listFiles() ?: emptyArray()).filter { it.isDirectory }.sortedBy { it.name }
    }
}
