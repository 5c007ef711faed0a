package R;

import android.content.Context;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * The background hashing pass: verifies the chosen game image and install image, and runs again
 * while a restart was requested meanwhile. It clears DiscVerifier.hashTask when it ends, under
 * the same lock as DiscVerifier.start, so no start request is lost.
 */
public final class DiscHashTask implements Function0<Unit> {
    public final Context context;

    public DiscHashTask(Context context, int kind) {
        this.context = context;
    }

    @Override
    public Unit invoke() {
        AppPrefs prefs = new AppPrefs(context);
        while (true) {
            DiscVerifier.restartRequested = false;
            String game = prefs.gameImage();
            if (game.length() > 0) {
                DiscVerifier.verifyDisc(context, prefs, game, LaunchMode.GAME);
            }
            String install = prefs.installImage();
            if (install.length() > 0 && !DiscVerifier.stopped) {
                DiscVerifier.verifyDisc(context, prefs, install, LaunchMode.INSTALL);
            }
            synchronized (DiscVerifier.INSTANCE) {
                if (!DiscVerifier.restartRequested || DiscVerifier.stopped) {
                    DiscVerifier.hashTask = null;
                    return Unit.INSTANCE;
                }
            }
        }
    }
}
