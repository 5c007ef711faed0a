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
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
        // The dot is appended so prefix "save" accepts "save.dat" but rejects "saves.dat".
        return kotlin.text.StringsKt.startsWith(name, this.prefix + ".", false);
    }

}
