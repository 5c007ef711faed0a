package R;

import kotlin.jvm.functions.Function0;

/**
 * One image of an imported archive. path is lower case with '/' separators and includes the
 * nested archive it came from (e.g. "packs/tiger.iwd/images/ak47.iwi"); loader reads its bytes.
 */
public final class PackFile {
    public final String path;
    public final Function0<?> loader;

    public PackFile(String path, Function0<?> loader) {
        this.path = path;
        this.loader = loader;
    }

    public final byte[] bytes() {
        return (byte[]) loader.invoke();
    }
}
