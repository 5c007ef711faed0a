/*
 * Dispatches dialog button clicks for SettingsActivity by the mode fixed at construction. Modes 0
 * and 3 open the system document picker through the activity's disc and patch launchers. Mode 1
 * resets the image settings and mode 2 clears the voice result. Every other mode opens
 * Links.PAGE_URI in a viewer.
 */
package R;

import android.content.DialogInterface;
import android.content.Intent;

import com.mw2.recomp.SettingsActivity;

/** Dialog button handler for SettingsActivity; the mode selects the action. */
public final class SettingsClickListener implements DialogInterface.OnClickListener {

    public final SettingsActivity activity;
    public final int mode;

    public SettingsClickListener(SettingsActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.mode) {
            case 0: {
                this.activity.discPicker.launch(new Intent("android.intent.action.OPEN_DOCUMENT").addCategory("android.intent.category.OPENABLE").setType("*/*"));
                return;
            }
            case 1: {
                /** Clears the stored disc image entries and refreshes the screen. */
                SettingsActivity activity = this.activity;
                activity.prefs.setPatchedImage("");
                activity.prefs.setDiscImage("");
                // installDiscImage is written through the editor directly rather than a setter;
                // refresh runs only after all three writes so the screen reads the blanked values.
                activity.prefs.editor().putString("installDiscImage", "").apply();
                activity.refresh();
                return;
            }
            case 2: {
                SettingsActivity a = this.activity;
                a.showVoiceResult(null);
                return;
            }
            case 3: {
                this.activity.patchPicker.launch(new Intent("android.intent.action.OPEN_DOCUMENT").addCategory("android.intent.category.OPENABLE").setType("*/*"));
                return;
            }
            default: {
                this.activity.startActivity(new Intent("android.intent.action.VIEW", Links.PAGE_URI));
                return;
            }
        }
    }

}
