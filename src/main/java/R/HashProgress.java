package R;

import kotlin.jvm.functions.Function0;

/**
 * Asked by hashChannel before each read whether hashing {@code image} may go on: not once the
 * pass is stopped, nor once the image is no longer the chosen game or install image.
 */
public final class HashProgress implements Function0<Boolean> {
    public final String image;
    public final AppPrefs prefs;

    public HashProgress(String image, AppPrefs prefs) {
        this.image = image;
        this.prefs = prefs;
    }

    @Override
    public Boolean invoke() {
        return !DiscVerifier.stopped && (image.equals(prefs.gameImage()) || image.equals(prefs.installImage()));
    }
}
