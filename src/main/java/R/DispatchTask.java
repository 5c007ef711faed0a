package R;

import android.content.BroadcastReceiver;

import com.mw2.recomp.AppUpdatedReceiver;
import com.mw2.recomp.CamoPacksActivity;
import com.mw2.recomp.DlcActivity;
import com.mw2.recomp.MainActivity;
import com.mw2.recomp.SettingsActivity;

import java.io.File;
import java.util.ArrayList;

/**
 * Runs one job picked by kind. The payload's type must match that kind, or the cast throws.
 */
public final class DispatchTask implements d0.a_2 {
    public final int kind;
    public final Object payload;

    public DispatchTask(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final Object a() {
        switch (this.kind) {
            case 0:
                int i = AppUpdatedReceiver.initialFlag;
                ((BroadcastReceiver.PendingResult) this.payload).finish();
                return S.f_2.c;
            case 1:
                int i2 = CamoPacksActivity.NONE;
                return (byte[]) this.payload;
            case 2:
                DlcActivity dlc = (DlcActivity) this.payload;
                return dlc.botsButton;
            case 3:
                Producer producer = (Producer) this.payload;
                return producer.produce();
            case 4:
                int i3 = MainActivity.initialFlag;
                File installDir = (File) this.payload;
                GameTitle.Companion.getClass();
                // Old saves are brought in only when both flags are set.
                if (GameTitle.hasMultiplayer && GameTitle.importOldSaves) {
                    File gameDir = GameTitle.MULTIPLAYER.dataDir(installDir);
                    File savesDir = new File(gameDir, "saves");
                    File sharedData = new File("/sdcard/Android/data/com.mw3.recomp.mp/files/saves");
                    try {
                        // Skipped if saves already exists or the shared folder is missing or
                        // cannot be listed. The data goes to saves.part and becomes saves only by
                        // the rename after U returns true.
                        if (!savesDir.exists() && sharedData.isDirectory() && sharedData.list() != null) {
                            File part = new File(gameDir, "saves.part");
                            b0.m_2.W(part);
                            if (b0.m_2.U(sharedData, part, false, 6)) {
                                part.renameTo(savesDir);
                            } else {
                                b0.m_2.W(part);
                            }
                        }
                    } catch (Throwable t) {
                    }
                }
                return S.f_2.c;
            default:
                int i4 = SettingsActivity.initialFlag;
                byte[] magic = XboxDiscImage.MAGIC;
                SettingsActivity settings = (SettingsActivity) this.payload;
                File folder = (File) T.j_2.f0((ArrayList) ErrorTextFormatter.findDataFolders(settings).b);
                // The chosen folder is handed to a SettingsTask on the UI thread.
                settings.runOnUiThread(new SettingsTask(settings, folder, 1));
                return S.f_2.c;
        }
    }
}
