/*
 * Acts on the import confirmation button for InstallActivity, using byte counts captured when the
 * dialog was built. If too little space is free, a second dialog shows the free amount and nothing
 * is copied. Otherwise the activity is marked installing and busy, and its progress bar is set up.
 * Then an ImportTask runs on a new non-daemon thread named import.
 */
package R;

import android.content.DialogInterface;
import android.net.Uri;
import android.text.format.Formatter;
import android.widget.ProgressBar;
import androidx.appcompat.app.AlertDialog;

import com.mw2.recomp.InstallActivity;

import java.io.File;

import kotlin.concurrent.ThreadsKt;
import kotlin.jvm.internal.Intrinsics;

/** Runs the import copy once the space check passes (or is skipped). */
public final class ImportConfirmListener implements DialogInterface.OnClickListener {

    public final long requiredBytes;
    public final long freeBytes;
    public final InstallActivity activity;
    public final Uri uri;
    public final File file;
    public final long sizeBytes;

    public ImportConfirmListener(long requiredBytes, long freeBytes, InstallActivity activity, Uri uri, File file, long sizeBytes) {
        this.requiredBytes = requiredBytes;
        this.freeBytes = freeBytes;
        this.activity = activity;
        this.uri = uri;
        this.file = file;
        this.sizeBytes = sizeBytes;
    }

    public final void onClick(DialogInterface dialogInterface, int i) {
        long required = this.requiredBytes;
        long free = this.freeBytes;
        InstallActivity a = this.activity;
        Uri uri = this.uri;
        File dest = this.file;
        long total = this.sizeBytes;

        // A required size of zero or less turns the check off; for example 500 MB required with
        // 300 MB free shows the warning, while 0 required always proceeds to the copy.
        if (required > 0 && free < required) {
            AlertDialog.Builder b = new AlertDialog.Builder(a);
            String formatted = Formatter.formatFileSize(a, free);
            b.setMessage(a.getString(com.mw2.recomp.R.string.not_enough_space, formatted));
            b.setPositiveButton(com.mw2.recomp.R.string.ok, null);
            b.show();
        } else {
            // installing is set before the thread is created, so it is already true when
            // ImportTask begins.
            a.installing = true;
            a.setBusy(true);
            ProgressBar progress = a.progress;
            // progress is a lateinit field: the Intrinsics call throws when it is unset, so the
            // following throw null is never reached.
            if (progress == null) {
                Intrinsics.throwUninitializedPropertyAccessException("progress");
                throw null;
            }
            // A non-positive total byte size falls back to marquee progress.
            boolean indeterminate = total <= 0;
            progress.setIndeterminate(indeterminate);
            // A priority of -1 leaves the new thread's default priority unchanged.
            ThreadsKt.thread(true, false, null, "import", -1, new ImportTask(a, uri, dest, total));
        }
    }
}
