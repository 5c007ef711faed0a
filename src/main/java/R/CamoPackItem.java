package R;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

/**
 * One camo pack of the list: id is its folder name, folder is null for a pack shipped in the app's
 * assets (camos/<id>/), skins are the camo objects of its pack.json. builtIn packs can't be deleted.
 */
public final class CamoPackItem {
    public final String id;
    public final String name;
    public final String author;
    public final String label;
    public final File folder;
    public final boolean builtIn;
    public final List<JSONObject> skins;

    public CamoPackItem(String id, String name, String author, String label, File folder,
                        boolean builtIn, List<JSONObject> skins) {
        this.id = id;
        this.name = name;
        this.author = author;
        this.label = label;
        this.folder = folder;
        this.builtIn = builtIn;
        this.skins = skins;
    }
}
