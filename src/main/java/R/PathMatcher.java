package R;

import java.io.File;
import java.io.IOException;

/**
 * Compares stored locations. A location is a file path or a content:// Uri; only paths can be
 * compared beyond their text.
 */
public class PathMatcher {

    /** Whether two stored locations name the same file. */
    public static boolean samePath(String a, String b) {
        if (a.equals(b)) {
            return true;
        }
        if (a.length() == 0 || b.length() == 0 || a.startsWith("content:") || b.startsWith("content:")) {
            return false;
        }
        try {
            return new File(a).getCanonicalFile().equals(new File(b).getCanonicalFile());
        } catch (IOException e) {
            return false;
        }
    }

    /** Whether the file at {@code path} lies inside the game folder {@code gamePath}. */
    public static boolean matches(String path, String gamePath) {
        if (path.length() == 0 || gamePath.length() == 0 || path.startsWith("content:")) {
            return false;
        }
        try {
            String folder = new File(gamePath).getCanonicalPath() + File.separator;
            return new File(path).getCanonicalPath().startsWith(folder);
        } catch (IOException e) {
            return false;
        }
    }
}
