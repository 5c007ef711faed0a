/*
 * Runnable that runs a MainActivity UI action picked by taskId. Id 0 refreshes the status. Id 1
 * shows an alert with a title and one button that only dismisses it. Any other id reruns driver
 * selection, and only while the activity is neither finishing nor destroyed.
 */
package R;

import androidx.appcompat.app.AlertDialog;
import com.mw2.recomp.MainActivity;

public final class MainUiTask implements Runnable {

    public final int taskId;
    public final MainActivity activity;

    public MainUiTask(MainActivity activity, int taskId) {
        this.taskId = taskId;
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        switch (this.taskId) {
            case 0: {
                int initialFlag = MainActivity.initialFlag;
                mainActivity.refreshStatus();
                return;
            }
            case 1: {
                int initialFlag = MainActivity.initialFlag;
                AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                builder.setTitle(2131690227);
                // A null listener means the button just closes the dialog.
                builder.setNegativeButton(2131689632, null);
                builder.show();
                return;
            }
            default: {
                int initialFlag = MainActivity.initialFlag;
                // Skips the work when the activity is being torn down, since a dialog could not be
                // shown there.
                if (!mainActivity.isFinishing() && !mainActivity.isDestroyed()) {
                    mainActivity.autoSelectDriver(false, true);
                    break;
                } else {
                    return;
                }
            }
        }
    }
}
