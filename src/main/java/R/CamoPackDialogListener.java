package R;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.mw2.recomp.CamoPacksActivity;
import com.mw2.recomp.MainActivity;

import java.util.List;

import kotlin.Pair;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;

/**
 * Dialog handler where kind selects both the action and the type payload is cast to: 0 deletes a
 * camo pack (CamoPackItem), 6 shares the log that a BackgroundTask builds, 7 plays the chosen pack
 * level, 8 opens the chosen repair screen (pairs of label and activity). Kinds 7 and 8 are item
 * clicks, so which is the index of the chosen entry.
 */
public final class CamoPackDialogListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Activity activity;
    public final Object payload;

    public CamoPackDialogListener(Activity activity, Object payload, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0: {
                CamoPacksActivity camoActivity = (CamoPacksActivity) activity;
                CamoPackItem pack = (CamoPackItem) payload;
                // Built-in packs never get here, so the pack has a folder of its own.
                FilesKt.deleteRecursively(pack.folder);
                camoActivity.refreshPackList();
                break;
            }
            case 6: {
                // The log is built when the button is pressed, so it holds the latest lines.
                String log = (String) ((Function0<?>) payload).invoke();
                ReportSender.send(activity, log);
                break;
            }
            case 7: {
                MainActivity mainActivity = (MainActivity) activity;
                ContentPacks.Level level = (ContentPacks.Level) ((List<?>) payload).get(which);
                // Pack levels are offered only while the campaign is installed; the level's map
                // starts it.
                mainActivity.launchGame(GameTitle.CAMPAIGN, "", "+map " + level.name);
                break;
            }
            default: {
                Pair<?, ?> screen = (Pair<?, ?>) ((List<?>) payload).get(which);
                activity.startActivity(new Intent(activity, (Class<?>) screen.getSecond()));
                break;
            }
        }
    }
}
