/*
 * Runs one of six small jobs chosen by kind, and each job reads the untyped payload as the type it
 * expects. A kind paired with the wrong payload therefore fails with a ClassCastException. Kind 0
 * finishes a broadcast's pending result, and kinds 1 to 3 hand back or compute a value. Kind 4
 * imports old multiplayer saves, and any other kind looks up a data folder for the settings
 * screen.
 */
package R;

import android.content.BroadcastReceiver;

import com.mw2.recomp.AppUpdatedReceiver;
import com.mw2.recomp.CamoPacksActivity;
import com.mw2.recomp.DlcActivity;
import com.mw2.recomp.MainActivity;
import com.mw2.recomp.SettingsActivity;

import java.io.File;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;
import kotlin.io.OnErrorAction;
import kotlin.jvm.functions.Function0;

public final class DispatchTask implements Function0<Object> {
    public final int kind;
    public final Object payload;

    public DispatchTask(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            // Finishing the PendingResult tells the system that the receiver's asynchronous work
            // is done; the job then returns Unit.
            case 0:
                int i = AppUpdatedReceiver.initialFlag;
                ((BroadcastReceiver.PendingResult) this.payload).finish();
                return Unit.INSTANCE;
            case 1:
                int i2 = CamoPacksActivity.NONE;
                return (byte[]) this.payload;
            case 2:
                DlcActivity dlc = (DlcActivity) this.payload;
                return dlc.botsButton;
            case 3:
                // The value comes from the Producer when the task is invoked, not when the task
                // was built.
                Producer producer = (Producer) this.payload;
                return producer.produce();
            case 4:
                int i3 = MainActivity.initialFlag;
                File installDir = (File) this.payload;
                GameTitle.Companion.getClass();
                // Nothing is copied unless the title has multiplayer and importing old saves is
                // turned on; either way the job returns Unit.
                if (GameTitle.hasMultiplayer && GameTitle.importOldSaves) {
                    File gameDir = GameTitle.MULTIPLAYER.dataDir(installDir);
                    File savesDir = new File(gameDir, "saves");
                    // The source is a fixed path on shared storage and does not depend on
                    // installDir.
                    File sharedData = new File("/sdcard/Android/data/com.mw3.recomp.mp/files/saves");
                    // Any Throwable from the checks, the copy, the deletes or the rename is
                    // dropped by the empty catch, so a failed import is silent.
                    try {
                        // Skipped if saves already exists or the shared folder is missing or
                        // cannot be listed. The data goes to saves.part and becomes saves only by
                        // the rename after copyRecursively returns true.
                        if (!savesDir.exists() && sharedData.isDirectory() && sharedData.list() != null) {
                            File part = new File(gameDir, "saves.part");
                            FilesKt.deleteRecursively(part);
                            // With overwrite off and an error handler that returns TERMINATE,
                            // copyRecursively stops at the first failure and returns false, so a
                            // partial copy is deleted instead of renamed.
                            if (FilesKt.copyRecursively(sharedData, part, false, (file, e) -> OnErrorAction.TERMINATE)) {
                                part.renameTo(savesDir);
                            } else {
                                FilesKt.deleteRecursively(part);
                            }
                        }
                    } catch (Throwable t) {
                    }
                }
                return Unit.INSTANCE;
            default:
                int i4 = SettingsActivity.initialFlag;
                byte[] magic = XboxDiscImage.MAGIC;
                SettingsActivity settings = (SettingsActivity) this.payload;
                // findDataFolders returns a pair; the first folder of its second list is passed
                // on, or null when that list is empty.
                File folder = CollectionsKt.firstOrNull(ErrorTextFormatter.findDataFolders(settings).getSecond());
                // Only the follow-up SettingsTask, kind 1, is handed to the UI thread; the folder
                // lookup stays on the thread that invoked this task.
                settings.runOnUiThread(new SettingsTask(settings, folder, 1));
                return Unit.INSTANCE;
        }
    }
}
