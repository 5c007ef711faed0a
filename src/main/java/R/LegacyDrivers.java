package R;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import kotlin.io.ByteStreamsKt;

/**
 * The title-update packages the setup's UPDATE step stores, one folder per title (its
 * GameTitle.path) under "updates" in the app's files.
 */
public final class LegacyDrivers {
    /** Title updates are used unless the flavour has none. */
    public static final boolean legacyEnabled = !GameTitle.noTitleUpdate6;

    /** The folder of a title's packages; "" names the folder above every title's. */
    public static File folder(Context context, String titlePath) {
        File base = context.getExternalFilesDir(null);
        return new File(new File(base == null ? context.getFilesDir() : base, "updates"), titlePath);
    }

    /** The package files stored in a title's folder. */
    public static Collection<File> storedDrivers(Context context, String titlePath) {
        File[] files = folder(context, titlePath).listFiles(File::isFile);
        return files == null ? Collections.<File>emptyList() : Arrays.asList(files);
    }

    /** Whether an update package is stored for the title. */
    public static boolean hasDriver(Context context, String titlePath) {
        return !storedDrivers(context, titlePath).isEmpty();
    }

    /**
     * Copies a package into a title's folder under {@code name}, replacing whatever was stored
     * there. A package InstalledDriver counts as damaged is refused: null, and the folder is left
     * as it was.
     */
    public static File store(Context context, String titlePath, String name, InputStream in) throws IOException {
        File dir = folder(context, titlePath);
        dir.mkdirs();
        File part = new File(dir.getParentFile(), titlePath + ".part");
        try (OutputStream os = new FileOutputStream(part)) {
            ByteStreamsKt.copyTo(in, os, 1 << 16);
        } catch (IOException e) {
            part.delete();
            throw e;
        }
        if (!new InstalledDriver(part).state.active) {
            part.delete();
            return null;
        }
        for (File old : storedDrivers(context, titlePath)) {
            old.delete();
        }
        File out = new File(dir, name);
        part.renameTo(out);
        return out;
    }
}
