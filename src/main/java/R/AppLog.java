package R;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/** The launcher's own log: each event is one line appended to filesDir/launcher.log. */
public final class AppLog {
    private AppLog() {
    }

    /** Appends one line; a log that cannot be written is skipped, never fatal. */
    public static synchronized void write(Context context, String line) {
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "launcher.log"), true)) {
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {
        }
    }
}
