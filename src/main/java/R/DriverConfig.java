package R;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

/**
 * The recompiler manifest: the recompiler's commit and patch hash, the
 * tool files, the compile and link commands with their placeholders
 * expanded, and the data hash; together they form the build cache key.
 */
public final class DriverConfig {

    public final JSONObject json;
    public final File toolsDir, sourceDir, gameDir;
    public final String version, commit, patchSha256, cacheKey, dataSha256;
    public final File recompTool, analyseTool, simdeFile, contextFile, unpackedMarker;
    public final ArrayList compileArgs, linkPrefixArgs, linkSuffixArgs;

    /**
     * Throws JSONException when any required key is absent; only "version" and "clang" may be
     * missing.
     */
    public DriverConfig(JSONObject json, File toolsDir, File sourceDir, File gameDir)
            throws JSONException {
        this.json = json;
        this.toolsDir = toolsDir;
        this.sourceDir = sourceDir;
        this.gameDir = gameDir;
        this.version = json.optString("version");
        this.commit = json.getJSONObject("recompiler").getString("commit");
        this.patchSha256 = json.getJSONObject("recompiler").getString("patchSha256");
        this.recompTool = toolFile("recomp");
        this.analyseTool = toolFile("analyse");
        this.simdeFile = new File(gameDir, json.getJSONObject("paths").getString("simde"));
        this.contextFile = new File(gameDir, json.getJSONObject("paths").getString("context"));
        // readList reads recompTool and analyseTool, so both must be assigned before these calls.
        this.compileArgs = readList("compile");
        this.linkPrefixArgs = readList("linkPrefix");
        this.linkSuffixArgs = readList("linkSuffix");
        this.unpackedMarker = new File(gameDir, ".unpacked");
        this.dataSha256 = json.getJSONObject("data").getString("sha256");
        JSONObject clang = json.optJSONObject("clang");
        // the key changes with the recompiler's commit or patch, the
        // clang section, the compile flags or the data hash
        String clangManifest = clang != null ? clang.toString() : null;
        if (clangManifest == null) clangManifest = "";
        String compileArray = json.getJSONArray("compile").toString();
        // This is plain concatenation with no separators: "c1" + "p1" + "" + "[\"-O2\"]" + "abc"
        // gives "c1p1[\"-O2\"]abc". The compile array goes in unexpanded, so moving the tool or data
        // folders leaves the key unchanged. The link arrays are not part of the key.
        this.cacheKey = commit + patchSha256 + clangManifest + compileArray + dataSha256;
    }

    /**
     * Replaces {llvm}, {recomp}, {analyse} and {data} in that order in each string. tools.llvm is
     * looked up for every element, so a non-empty array needs that key.
     */
    public final ArrayList readList(String key) throws JSONException {
        JSONArray array = json.getJSONArray(key);
        IntRange indices = RangesKt.until(0, array.length());
        ArrayList list = new ArrayList(CollectionsKt.collectionSizeOrDefault(indices, 10));
        IntIterator iterator = indices.iterator();
        while (iterator.hasNext()) {
            String raw = array.getString(iterator.nextInt());
            // expand the placeholders for the tool and data paths
            String withLlvm = StringsKt.replace(
                    raw, "{llvm}", toolFile("llvm").getPath(), false);
            String withRecomp = StringsKt.replace(
                    withLlvm, "{recomp}", recompTool.getPath(), false);
            String withAnalyse = StringsKt.replace(
                    withRecomp, "{analyse}", analyseTool.getPath(), false);
            list.add(StringsKt.replace(
                    withAnalyse, "{data}", gameDir.getPath(), false));
        }
        return list;
    }

    public final File toolFile(String tool) throws JSONException {
        String name = json.getJSONObject("tools").getString(tool);
        // Tool names resolve against toolsDir, while simde and context resolve against gameDir.
        return new File(toolsDir, name);
    }
}
