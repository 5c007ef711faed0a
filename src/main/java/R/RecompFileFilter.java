/*
 * FileFilter with two modes: mode 0 accepts files that ErrorTextFormatter.isDiscImage recognises,
 * and any other mode accepts case-sensitive names such as ppc_recomp.12.cpp while rejecting
 * ppc_recomp.h or PPC_recomp.1.cpp.
 */
package R;

import java.io.File;
import java.io.FileFilter;

import kotlin.jvm.internal.Intrinsics;

public final class RecompFileFilter implements FileFilter {
    public final int mode;

    public RecompFileFilter(int mode) {
        this.mode = mode;
    }

    @Override
    public boolean accept(File file) {
        switch (mode) {
            case 0:
                byte[] magic = XboxDiscImage.MAGIC;
                // Mode 0 needs a non-null file and fails fast with NullPointerException otherwise.
                Intrinsics.checkNotNull(file);
                if (!ErrorTextFormatter.isDiscImage(file)) {
                    return false;
                }
                return true;
            default:
                String name1 = file.getName();
                Intrinsics.checkNotNullExpressionValue(name1, "getName(...)");
                if (!kotlin.text.StringsKt.startsWith(name1, "ppc_recomp.", false)) {
                    return false;
                }
                String name2 = file.getName();
                Intrinsics.checkNotNullExpressionValue(name2, "getName(...)");
                return kotlin.text.StringsKt.endsWith(name2, ".cpp", false);
        }
    }
}
