package launcher

import R.BackdropArtTask
import R.BuildState
import android.content.Context
import android.graphics.BitmapFactory
import com.mw2.recomp.MainActivity
import java.io.File

/**
 * Work the main screen starts on resume, off the main thread; kind picks it.
 * 10: the game-update check: when the installed game's build is out of date (the payload is the
 * UpdateCallback to run then). 15: loads the disc art from the game folder (the payload) and posts
 * it to the backdrop; the context is the MainActivity.
 */
class DeferredTask(val context: Context, val kind: Int, val payload: Any) : () -> Unit {
    override fun invoke() {
        when (kind) {
            10 -> if (BuildState.needsBuild(context)) (payload as UpdateCallback).invoke(context)
            15 -> {
                val activity = context as MainActivity
                // The art is the first picture at the top of the game folder. Its modification time
                // is its key, so unchanged art is not decoded again.
                val art = ((payload as File).listFiles() ?: emptyArray())
                    .filter { it.isFile && it.name.substringAfterLast('.').lowercase() in ART_TYPES }
                    .minByOrNull { it.name }
                val key = art?.lastModified() ?: 0L
                if (key == activity.artKey) return
                val bitmap = art?.let { BitmapFactory.decodeFile(it.path) }
                activity.runOnUiThread(BackdropArtTask(activity, bitmap, key))
            }
        }
    }

    companion object {
        val ART_TYPES = setOf("png", "jpg", "jpeg", "webp")
    }
}
