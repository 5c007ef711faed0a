package R;

import android.content.Context;

/** The game code is built on the device (BuildState), which gives setup its BUILD step. */
public final class BuildFlags {
    public static final boolean enabled = true;

    /** Whether the build of the title with this id is installed. */
    public static boolean isInstalled(Context ctx, String id) {
        return BuildState.libraryFile(ctx, id).isFile();
    }
}
