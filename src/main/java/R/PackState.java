package R;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Whether custom camos are on and which packs are switched off. Kept in the game's camos folder as
 * state.json ({"enabled":true,"disabled":["id",…]}), where the game reads it too.
 */
public final class PackState {
    public boolean enabled = true;
    public final Set<String> disabledPacks = new LinkedHashSet<>();

    public static File file(String gameDirectory) {
        return new File(ErrorTextFormatter.camosFolder(gameDirectory), "state.json");
    }

    /** The saved state; the defaults when there is none or it can't be read. */
    public static PackState load(String gameDirectory) {
        PackState state = new PackState();
        try {
            JSONObject json = new JSONObject(FilesKt.readText(file(gameDirectory), Charsets.UTF_8));
            state.enabled = json.optBoolean("enabled", true);
            JSONArray disabled = json.optJSONArray("disabled");
            for (int i = 0; disabled != null && i < disabled.length(); i++) {
                state.disabledPacks.add(disabled.optString(i));
            }
        } catch (Exception expected) {  // missing or not JSON
        }
        return state;
    }

    public final void save(String gameDirectory) {
        try {
            File file = file(gameDirectory);
            file.getParentFile().mkdirs();
            JSONObject json = new JSONObject().put("enabled", enabled).put("disabled", new JSONArray(disabledPacks));
            FilesKt.writeText(file, json.toString() + "\n", Charsets.UTF_8);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
