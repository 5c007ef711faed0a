package R;

import java.util.List;
import java.util.Map;

/**
 * One camo found in an imported archive. files2 holds the images with a role ("specular", "colour",
 * "swatch", "banner"), skins the weapon skins by weapon, frameFiles the plain images in frame order;
 * target is the game camo it replaces, "" when none.
 */
public final class CamoEntry {
    public final String id;
    public final String name;
    public final Map<String, PackFile> files2;
    public final Map<String, PackFile> skins;
    public final List<PackFile> frameFiles;
    public final String target;

    public CamoEntry(String id, String name, Map<String, PackFile> files2, Map<String, PackFile> skins,
                     List<PackFile> frameFiles, String target) {
        this.id = id;
        this.name = name;
        this.files2 = files2;
        this.skins = skins;
        this.frameFiles = frameFiles;
        this.target = target;
    }
}
