package launcher

import android.hardware.display.DisplayManager
import com.mw2.recomp.MainActivity

/** Display events for the main screen; kind 1 keeps its refresh-rate notice current. */
class DisplayChangeListener(val activity: MainActivity, val kind: Int) : DisplayManager.DisplayListener {
    override fun onDisplayAdded(displayId: Int) {}

    override fun onDisplayRemoved(displayId: Int) {}

    override fun onDisplayChanged(displayId: Int) {
        if (kind == 1 && !activity.isDestroyed) activity.updateDisplayNotice()
    }
}
