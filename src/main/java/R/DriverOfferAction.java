/*
 * Carries out the player's answer to a driver rescue offer described by a CrashDiagnosis: kind 0
 * takes the recommended driver, and any other kind keeps the current one. Both paths read the
 * activity's prefs and throw if they are not yet set. Both clear the pending rescue offer, sync
 * the prefs, and write the same line to the app log. When the native library is loaded, that line
 * also goes to the native log.
 */
package R;

import com.mw2.recomp.MainActivity;
import com.mw2.recomp.NativeBridge;

import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class DriverOfferAction implements Function0<Unit> {
    public final int kind;
    public final MainActivity activity;
    public final CrashDiagnosis offer;

    public DriverOfferAction(MainActivity mainActivity, CrashDiagnosis warning, int i) {
        this.kind = i;
        this.activity = mainActivity;
        this.offer = warning;
    }

    @Override
    public final Unit invoke() {
        CrashDiagnosis setupWarning = this.offer;
        MainActivity mainActivity = this.activity;
        switch (this.kind) {
            case 0:
                int i = MainActivity.initialFlag;
                Set linkedHashSet = Drivers.known;
                AppPrefs appPrefs = mainActivity.prefs;
                if (appPrefs == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                Intrinsics.checkNotNullParameter(setupWarning, "offer");
                String str = setupWarning.whyLog;
                // The current driver, named by id, is marked failed with the reason text: "fail: "
                // followed by whyLog. The custom driver is then turned off and its library setting
                // cleared.
                appPrefs.putDriverStatus(setupWarning.id, "fail: " + str);
                appPrefs.setDriverEnabled(false);
                appPrefs.setRescueOffer("");
                appPrefs.setDriverLibrary("");
                appPrefs.sync();
                AppLog.write(mainActivity, "driver: the player takes the recommended " + setupWarning.message + " over " + setupWarning.id + ", which " + str);
                NativeBridge nativeBridge = NativeBridge.INSTANCE;
                if (nativeBridge.isLoaded()) {
                    // A failure inside the native log call is ignored, so it cannot undo or stop
                    // the switch; the prefs are already written by then.
                    try {
                        nativeBridge.nativeLog(false, "driver: the player takes the recommended " + setupWarning.message + " over " + setupWarning.id + ", which " + str);
                    } catch (Throwable unused) {
                    }
                }
                // Only this path asks the UI to refresh, by posting MainUiTask kind 2 to the UI
                // thread.
                mainActivity.runOnUiThread(new MainUiTask(mainActivity, 2));
                return Unit.INSTANCE;
            default:
                int i2 = MainActivity.initialFlag;
                Set linkedHashSet2 = Drivers.known;
                AppPrefs appPrefs2 = mainActivity.prefs;
                if (appPrefs2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                Intrinsics.checkNotNullParameter(setupWarning, "offer");
                String str2 = setupWarning.keepKey;
                Intrinsics.checkNotNullParameter(str2, "value");
                // keepKey is stored under driverRescueKept with commit, which writes synchronously
                // rather than in the background like apply.
                appPrefs2.shared().edit().putString("driverRescueKept", str2).commit();
                // No refresh is posted on this path; the current driver stays enabled, and only
                // the offer is cleared.
                appPrefs2.setRescueOffer("");
                appPrefs2.sync();
                AppLog.write(mainActivity, "driver: the player keeps " + setupWarning.id + " (" + setupWarning.whyLog + "); not asked again for this version");
                NativeBridge nativeBridge2 = NativeBridge.INSTANCE;
                if (nativeBridge2.isLoaded()) {
                    try {
                        nativeBridge2.nativeLog(false, "driver: the player keeps " + setupWarning.id + " (" + setupWarning.whyLog + "); not asked again for this version");
                    } catch (Throwable unused2) {
                    }
                }
                return Unit.INSTANCE;
        }
    }
}
