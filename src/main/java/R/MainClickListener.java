/*
 * One click handler class for several MainActivity dialog buttons; kind picks the action. The
 * actions are: open the releases page in a browser, delete the latest crash record, open settings
 * at tab 4, show or send the log, open the setup or install screen, rerun driver selection, or
 * show the performance info dialog. The dialog and which arguments are never read.
 */
package R;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.mw2.recomp.InstallActivity;
import com.mw2.recomp.MainActivity;
import com.mw2.recomp.NativeBridge;
import com.mw2.recomp.SettingsActivity;
import com.mw2.recomp.SetupActivity;

import java.io.File;

import launcher.CrashLog;

import kotlin.jvm.internal.Intrinsics;

public final class MainClickListener implements DialogInterface.OnClickListener {

    public final int kind;
    public final MainActivity activity;

    public MainClickListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity mainActivity = this.activity;
        switch (this.kind) {
            case 0: {
                int initialFlag = MainActivity.initialFlag;
                mainActivity.getClass();
                try {
                    Uri url = Uri.parse("https://downloads.example/releases");
                    // A failure to start the view intent, such as no app that can open it, is
                    // caught and ignored.
                    mainActivity.startActivity(new Intent("android.intent.action.VIEW", url));
                    break;
                } catch (Throwable th) {
                    break;
                }
            }
            case 1: {
                int initialFlag = MainActivity.initialFlag;
                Intrinsics.checkNotNullParameter(mainActivity, "context");
                // Deletes the crash record, so the crash dialog does not offer it again. A missing file
                // or any error is ignored.
                try {
                    File filesDir = mainActivity.getFilesDir();
                    String name = CrashLog.latestName(mainActivity);
                    new File(filesDir, name).delete();
                    break;
                } catch (Throwable th2) {
                    break;
                }
            }
            case 2: {
                int initialFlag = MainActivity.initialFlag;
                Intent intent = new Intent(mainActivity, SettingsActivity.class);
                // Passes tab index 4 under the extra key "mw2.tab".
                intent.putExtra("mw2.tab", 4);
                mainActivity.startActivity(intent);
                return;
            }
            case 3: {
                String tail = "";
                // The native log tail is read only once the launcher has loaded. A native failure
                // leaves an empty tail, so the log is still built.
                if (mainActivity.getLauncherReady()) {
                    try {
                        tail = NativeBridge.INSTANCE.nativeLogTail();
                    } catch (Throwable th3) {
                    }
                }
                mainActivity.showTextDialog(LogBuilder.buildLog(mainActivity, tail), 10.0f);
                return;
            }
            case 4: {
                int initialFlag = MainActivity.initialFlag;
                String tail2 = "";
                if (mainActivity.getLauncherReady()) {
                    try {
                        tail2 = NativeBridge.INSTANCE.nativeLogTail();
                    } catch (Throwable th4) {
                    }
                }
                // Uses the same tail rule as case 3, but sends the log through ReportSender
                // instead of showing it.
                ReportSender.send(mainActivity, LogBuilder.buildLog(mainActivity, tail2));
                return;
            }
            case 5: {
                int initialFlag = MainActivity.initialFlag;
                boolean flags = SetupState.ENABLED;
                // SetupActivity is chosen only when setup is enabled and SetupState.isReady is
                // false. For example, ENABLED false always leads to InstallActivity.
                Class target = (SetupState.ENABLED && !SetupState.isReady(mainActivity))
                        ? SetupActivity.class : InstallActivity.class;
                mainActivity.startActivity(new Intent(mainActivity, target));
                return;
            }
            case 6:
                mainActivity.autoSelectDriver(true, false);
                return;
            default: {
                // Shows the info dialog and hands it a BackgroundTask of kind 4, which runs the
                // opt-in dialog.
                PerfReporter.showInfoDialog(mainActivity, new BackgroundTask(mainActivity, 4));
                return;
            }
        }
    }
}
