package util;

import com.mw2.recomp.MainActivity;

import androidx.appcompat.app.AlertDialog;
import scan.DiscScanResult;

/** Hands a background check's result to the main screen, on the UI thread. */
public final class Dispatch implements Runnable {
    public final MainActivity activity;
    public final int kind;
    public final Object payload;

    public Dispatch(MainActivity activity, int kind, Object payload) {
        this.activity = activity;
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public void run() {
        switch (kind) {
            case 7:
                // The disc search's images, which refreshStatus offers for install.
                activity.setDiscSearchResult((DiscScanResult) payload);
                activity.refreshStatus();
                break;
            case 8:
                // The lost-disc report; without one the plain text is shown.
                if (activity.isFinishing()) {
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(com.mw2.recomp.R.string.lost_disc_title);
                builder.setMessage(payload != null ? (String) payload
                        : activity.getString(com.mw2.recomp.R.string.lost_disc_text));
                builder.setPositiveButton(com.mw2.recomp.R.string.ok, null);
                activity.setActiveDialog(builder.show());
                break;
        }
    }
}
