package R;

import java.io.File;

/**
 * Voice languages of an installed game. Each language a disc carries has its own folder under the
 * game's zone folder, named as below; the "voiceLanguage" setting stores one of these names.
 */
public final class VoiceLanguageHelper {
    public static final String[] LANGUAGES = {
            "english", "french", "german", "italian", "spanish", "russian", "polish", "japanese"};

    private VoiceLanguageHelper() {
    }

    /** The first language whose voice folder the game at gamePath holds, or null when none is there. */
    public static String installedLanguage(String gamePath) {
        for (String language : LANGUAGES) {
            if (new File(gamePath, "zone/" + language).isDirectory()) {
                return language;
            }
        }
        return null;
    }

    /**
     * Whether the installed voices fit the stored language. An empty stored language (none chosen)
     * fits any; otherwise it must be the installed one, or the game must hold its folder as well.
     */
    public static boolean matches(String installed, String gamePath, String stored) {
        if (stored.isEmpty() || stored.equalsIgnoreCase(installed)) {
            return true;
        }
        return new File(gamePath, "zone/" + stored).isDirectory();
    }
}
