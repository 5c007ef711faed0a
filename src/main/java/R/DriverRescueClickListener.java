package R;

import android.content.DialogInterface;

import com.mw2.recomp.MainActivity;

import kotlin.concurrent.ThreadsKt;

/**
 * Dialog click handler that runs a DriverOfferAction for the given crash diagnosis on a new
 * background thread, so the click returns at once.
 */
public final class DriverRescueClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final CrashDiagnosis rescueTarget;

    public DriverRescueClickListener(MainActivity activity, CrashDiagnosis rescueTarget, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.rescueTarget = rescueTarget;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0: {
                CrashDiagnosis target = this.rescueTarget;
                MainActivity activity = this.activity;
                int flag = MainActivity.initialFlag;
                // Daemon thread named driver-rescue; priority -1 is not positive, so the thread
                // keeps its default priority. kind 0 passes 1 to DriverOfferAction and every other
                // kind passes 0.
                ThreadsKt.thread(true, true, null, "driver-rescue", -1, new DriverOfferAction(activity, target, 1));
                break;
            }
            default: {
                CrashDiagnosis target = this.rescueTarget;
                MainActivity activity = this.activity;
                int flag = MainActivity.initialFlag;
                ThreadsKt.thread(true, true, null, "driver-rescue", -1, new DriverOfferAction(activity, target, 0));
                break;
            }
        }
    }
}
