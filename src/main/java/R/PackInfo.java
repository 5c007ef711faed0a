package R;

import java.util.HashMap;

/** The camo-packs.json entry whose match globs name an imported file; names maps camo ids to display names. */
public final class PackInfo {
    public final String id;
    public final String name;
    public final String label;
    public final String author;
    public final String url;
    public final HashMap<String, String> names;

    public PackInfo(String id, String name, String label, String author, String url, HashMap<String, String> names) {
        this.id = id;
        this.name = name;
        this.label = label;
        this.author = author;
        this.url = url;
        this.names = names;
    }
}
