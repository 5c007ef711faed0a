package R;

import android.net.Uri;

import com.mw2.recomp.InstallActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

/**
 * Copies the chosen disc image into the app's storage on the "import" thread, publishing the bytes
 * copied for the install screen's progress, then hands the outcome to UiTask kind 0.
 */
public final class ImportTask implements Function0<Unit> {
    public final InstallActivity activity;
    public final Uri uri;
    public final File dest;
    public final long totalBytes;

    public ImportTask(InstallActivity activity, Uri uri, File dest, long totalBytes) {
        this.activity = activity;
        this.uri = uri;
        this.dest = dest;
        this.totalBytes = totalBytes;
    }

    @Override
    public final Unit invoke() {
        Ref.LongRef copied = new Ref.LongRef();
        Ref.ObjectRef<String> error = new Ref.ObjectRef<>();
        activity.copied = 0;
        activity.total = totalBytes;
        try {
            dest.getParentFile().mkdirs();
            InputStream in = activity.getContentResolver().openInputStream(uri);
            if (in == null) {
                throw new ImportException(activity.getString(com.mw2.recomp.R.string.install_unreadable));
            }
            try (in; OutputStream out = new FileOutputStream(dest)) {
                byte[] buffer = new byte[1 << 20];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    copied.element += n;
                    activity.copied = copied.element;
                }
            }
            // A copy shorter than the size the source reported means the source was cut off.
            if (totalBytes > 0 && copied.element < totalBytes) {
                throw new ImportException(activity.getString(com.mw2.recomp.R.string.install_cut_short));
            }
        } catch (IOException | SecurityException e) {
            dest.delete();
            error.element = e.getMessage() != null ? e.getMessage() : e.toString();
        }
        activity.runOnUiThread(new UiTask(activity, copied, error, dest, 0));
        return Unit.INSTANCE;
    }
}
