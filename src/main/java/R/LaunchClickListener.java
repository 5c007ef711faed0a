/*
 * Dialog button handler that launches a game title through GameTitle.launch, with the stored
 * activity, entry and folder and an empty final string. Kind 0 launches at once. Any other kind
 * first stores seenPadWarning as true in shared prefs, then launches the same way. The dialog and
 * which arguments are not used.
 */
package R;

import android.content.DialogInterface;

import com.mw2.recomp.GameActivity;
import com.mw2.recomp.MainActivity;

import kotlin.jvm.internal.Intrinsics;

public final class LaunchClickListener implements DialogInterface.OnClickListener {

    public final int kind;
    public final MainActivity activity;
    public final GameTitle entry;
    public final String folder;

    public LaunchClickListener(MainActivity activity, GameTitle entry, String folder, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.entry = entry;
        this.folder = folder;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0: {
                int initialFlag = MainActivity.initialFlag;
                int initialState = GameActivity.initialState;
                GameTitle.launch(this.activity, this.entry, this.folder, "");
                return;
            }
            default: {
                MainActivity mainActivity = this.activity;
                AppPrefs prefs = mainActivity.prefs;
                if (prefs == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                // apply updates the in-memory prefs at once and writes to disk in the background.
                // The launch does not wait for the write.
                prefs.shared().edit().putBoolean("seenPadWarning", true).apply();
                int initialState = GameActivity.initialState;
                GameTitle.launch(mainActivity, this.entry, this.folder, "");
                return;
            }
        }
    }
}
