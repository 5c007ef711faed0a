/*
 * Holds one build record read from a JSONObject. Every required key is read with a getter that
 * throws JSONException when the key is missing or has the wrong type, so a partial record is never
 * built. The string lists come from BuildState.readStringList. libraryEntry is resolved at
 * construction by matching library against the ids in GameTitle.titles.
 */
package R;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

public final class BuildRecord {

    public final String library;
    public final String executable;
    public final ArrayList<String> sha256;
    public final ArrayList<Long> versions;
    public final String folder;
    public final boolean fromUpdate;
    public final ArrayList<String> discSha256;
    public final String toml;
    public final String tables;
    public final String tree;
    public final ArrayList<String> defines;
    public final String expectedAbi;
    public final ArrayList<String> earlierAbis;
    /**
     * Null when no known title id equals library.
     */
    public final GameTitle libraryEntry;

    /**
     * Reads the build record from its JSON form.
     */
    public BuildRecord(JSONObject obj) throws JSONException {
        String rawLibrary = obj.getString("library");
        Intrinsics.checkNotNullExpressionValue(rawLibrary, "getString(...)");
        this.library = rawLibrary;
        String rawExecutable = obj.getString("executable");
        Intrinsics.checkNotNullExpressionValue(rawExecutable, "getString(...)");
        this.executable = rawExecutable;
        this.sha256 = BuildState.readStringList(obj, "sha256");
        // Each element is read with getLong, so a non-numeric element throws. For example, [2, 5]
        // gives [2L, 5L] in the same order.
        JSONArray v = obj.getJSONArray("versions");
        int count = v.length();
        ArrayList<Long> versionList = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            versionList.add(Long.valueOf(v.getLong(i)));
        }
        this.versions = versionList;
        String rawFolder = obj.getString("folder");
        Intrinsics.checkNotNullExpressionValue(rawFolder, "getString(...)");
        this.folder = rawFolder;
        this.fromUpdate = obj.getBoolean("fromUpdate");
        this.discSha256 = BuildState.readStringList(obj, "discSha256");
        String rawToml = obj.getString("toml");
        Intrinsics.checkNotNullExpressionValue(rawToml, "getString(...)");
        this.toml = rawToml;
        String rawTables = obj.getString("tables");
        Intrinsics.checkNotNullExpressionValue(rawTables, "getString(...)");
        this.tables = rawTables;
        String rawTree = obj.getString("tree");
        Intrinsics.checkNotNullExpressionValue(rawTree, "getString(...)");
        this.tree = rawTree;
        this.defines = BuildState.readStringList(obj, "defines");
        String rawExpectedAbi = obj.getString("expectedAbi");
        Intrinsics.checkNotNullExpressionValue(rawExpectedAbi, "getString(...)");
        this.expectedAbi = rawExpectedAbi;
        this.earlierAbis = BuildState.readStringList(obj, "earlierAbis");
        GameTitle.Companion.getClass();
        GameTitle found = null;
        // The search stops at the first title whose id matches. Later titles with the same id are
        // ignored.
        Iterator it = GameTitle.titles.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            GameTitle candidate = (GameTitle) it.next();
            if (candidate.id.equals(this.library)) {
                found = candidate;
                break;
            }
        }
        this.libraryEntry = found;
    }
}
