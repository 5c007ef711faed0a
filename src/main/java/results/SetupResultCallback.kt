package results

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import com.mw2.recomp.MainActivity

/** Results of screens the main screen opens; kind 4 is setup's: the main screen shows the new state. */
class SetupResultCallback(val kind: Int, val activity: MainActivity) : ActivityResultCallback<ActivityResult> {
    override fun onActivityResult(result: ActivityResult) {
        if (kind == 4 && !activity.isDestroyed) activity.refreshStatus()
    }
}
