package launcher

import R.AppPrefs
import R.CrashDiagnosis
import R.DriverNotice
import R.Drivers
import R.UiTask
import com.mw2.recomp.MainActivity
import kotlin.jvm.internal.Ref

/**
 * The driver check MainActivity runs on its "driver-auto" thread. It finds the recommended
 * installed driver and either offers it (a plain check), or switches to it (notify: the player
 * accepted the offer, and is told; after the player took a rescue, silently). A forced re-check
 * (force: 2 s after each resume, or after a rescue) switches nothing the player was not asked about. It also
 * diagnoses a driver crash of the last game run into a rescue offer. The findings go to UiTask
 * kind 1 on the UI thread, which shows them and lets the check run again.
 */
class DriverAutoTask(val activity: MainActivity, val notify: Boolean, val force: Boolean) : () -> Unit {
    override fun invoke() {
        val prefs = AppPrefs(activity)
        val drivers = Drivers.installed(activity)
        val current = Drivers.current(prefs, drivers)
        val best = Drivers.recommended(prefs, drivers, null)
        var message: String? = null
        var offer: R.DriverInfo? = null
        // A driver the player switched off (a taken rescue) is left even with nothing better
        // installed: the system driver takes over.
        val switchedOff = !prefs.shared().getBoolean("driverEnabled", true)
        if (best != current && (best != null || switchedOff)) {
            if (notify || switchedOff) {
                Drivers.select(prefs, best)
                if (notify && best != null) message = activity.getString(com.mw2.recomp.R.string.driver_switched, best.name)
            } else {
                offer = best
            }
        }
        val line = Ref.ObjectRef<String?>()
        val notice = Ref.ObjectRef<DriverNotice?>()
        notice.element = if (message != null || offer != null) DriverNotice(message, offer) else null
        val rescue = Ref.ObjectRef<CrashDiagnosis?>()
        rescue.element = Drivers.diagnose(activity, prefs, drivers)
        activity.runOnUiThread(UiTask(activity, line, notice, rescue))
    }
}
