package R;

import androidx.appcompat.app.AlertDialog;
import com.mw2.recomp.SettingsActivity;

import java.io.File;

/**
 * Finishes a settings job on the UI thread. Kind 1 applies the game data folder that the search
 * (DispatchTask's default kind) found; a null folder means none was found.
 */
public final class SettingsTask implements Runnable {
    public final SettingsActivity activity;
    public final File folder;

    public SettingsTask(SettingsActivity activity, File folder, int kind) {
        this.activity = activity;
        this.folder = folder;
    }

    @Override
    public final void run() {
        // The search may end after the screen was closed; nothing is shown then.
        if (activity.isFinishing()) {
            return;
        }
        // Without a folder the user is told so and offered the help page (SettingsClickListener's
        // default mode).
        if (this.folder == null) {
            AlertDialog.Builder b = new AlertDialog.Builder(activity);
            b.setTitle(com.mw2.recomp.R.string.settings_no_folder_title);
            b.setMessage(com.mw2.recomp.R.string.settings_no_folder_text);
            b.setPositiveButton(com.mw2.recomp.R.string.settings_help, new SettingsClickListener(activity, 4));
            b.setNegativeButton(com.mw2.recomp.R.string.ok, null);
            b.show();
            return;
        }
        activity.prefs.setGamePath(this.folder.getAbsolutePath());
        activity.refresh();
    }
}
