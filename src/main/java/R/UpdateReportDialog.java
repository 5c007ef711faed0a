package R;

import androidx.appcompat.app.AlertDialog;
import com.mw2.recomp.MainActivity;

import java.util.ArrayList;

/**
 * Shows the disc report: each chosen image with its size, the ones that differ marked, or that
 * the images are the supported disc. It is kept in activeDialog, and the results it shows are
 * stored under "discReport" so the same report is not shown again.
 */
public final class UpdateReportDialog implements Runnable {
    public final MainActivity activity;
    public final int index;
    public final String message;
    public final ArrayList<UpdateFile> files;

    public UpdateReportDialog(MainActivity activity, int index, String message, ArrayList<UpdateFile> files) {
        this.activity = activity;
        this.index = index;
        this.message = message;
        this.files = files;
    }

    @Override
    public void run() {
        if (activity.isFinishing()) {
            return;
        }
        AlertDialog shown = activity.getActiveDialog();
        if (shown != null && shown.isShowing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(com.mw2.recomp.R.string.disc_report_title, files.get(index).name));
        builder.setMessage(message);
        builder.setPositiveButton(com.mw2.recomp.R.string.ok, null);
        activity.setActiveDialog(builder.show());
        AppPrefs prefs = activity.getPrefs();
        prefs.editor().putString("discReport", ErrorTextFormatter.discReportKey(activity, prefs)).apply();
    }
}
