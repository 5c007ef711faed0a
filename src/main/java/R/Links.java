package R;

import android.net.Uri;

/** Web pages the settings screen opens. */
public final class Links {
    /** The project page: help for the settings and the game data folder. */
    public static final Uri PAGE_URI = Uri.parse("https://github.com/example-dev/waw-recomp");

    private Links() {
    }
}
