package launcher

import android.content.Context
import android.content.Intent
import com.mw2.recomp.GameBuildService

/**
 * What the game-update check does once the game's build is out of date; kind 3 asks
 * GameBuildService for an automatic build, which waits for the charger or the battery level set
 * for automatic builds.
 */
class UpdateCallback(val kind: Int) : (Context) -> Unit {
    override fun invoke(context: Context) {
        if (kind != 3) return
        val sp = context.getSharedPreferences("game-build", Context.MODE_PRIVATE)
        // A build already wanted, or one the player paused, is left as it is.
        if (sp.getBoolean("wanted", false) || sp.getBoolean("paused", false)) return
        sp.edit().putBoolean("wanted", true).putBoolean("automatic", true).remove("error").remove("prompt").apply()
        context.startForegroundService(Intent(context, GameBuildService::class.java))
    }
}
