package R;

import java.io.File;
import java.io.FileFilter;

/** Accepts files whose name starts with the prefix followed by a dot. */
public final class NamePrefixFileFilter implements FileFilter {

    public final String prefix;

    public NamePrefixFileFilter(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public final boolean accept(File file) {
        String name = file.getName();
        e0.f_2.d(name, "getName(...)");
        // The dot is appended so prefix "save" accepts "save.dat" but rejects "saves.dat".
        return m0.r_2.U(name, this.prefix + ".");
    }

}
