package R;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The launcher's settings, all in one SharedPreferences file, which shared() returns; setters
 * apply at once and sync() commits what is pending.
 */
public final class AppPrefs {
    /** The most bots a match can be given. */
    public static final int MAX_BOTS = 17;

    public final SharedPreferences prefs;

    public AppPrefs(Context context) {
        this.prefs = context.getSharedPreferences("launcher", Context.MODE_PRIVATE);
    }

    public SharedPreferences shared() {
        return prefs;
    }

    public SharedPreferences.Editor editor() {
        return prefs.edit();
    }

    /** Writes everything pending before returning. */
    public void sync() {
        editor().commit();
    }

    /** Reads a setting by key, as text; "" when unset. */
    public String read(String key) {
        String value = prefs.getString(key, "");
        return value == null ? "" : value;
    }

    private void putString(String key, String value) {
        editor().putString(key, value).apply();
    }

    /** The game folder; "" until one is chosen. */
    public String gamePath() {
        return read("gamePath");
    }

    public void setGamePath(String path) {
        putString("gamePath", path);
    }

    /** Where the game disc image is (a path or content Uri); "" when none is chosen. */
    public String gameImage() {
        return read("discImage");
    }

    public void setDiscImage(String location) {
        putString("discImage", location);
    }

    /** Where the install disc image is; "" when none is chosen. */
    public String installImage() {
        return read("installDiscImage");
    }

    public void setInstallImage(String location) {
        putString("installDiscImage", location);
    }

    public void setPatchedImage(String location) {
        putString("patchedImage", location);
    }

    /** The disc image the game folder was installed from. */
    public String sourcePath() {
        return read("sourcePath");
    }

    public void setSourcePath(String location) {
        putString("sourcePath", location);
    }

    /** The install layout of the files in the game folder (GameTitle.INSTALL_FORMAT); 0 when not recorded. */
    public int installedVersion() {
        return prefs.getInt("installedVersion", 0);
    }

    public void setInstalledVersion(int version) {
        editor().putInt("installedVersion", version).apply();
    }

    /** The refresh rate the game wants from the display, in Hz. */
    public int targetRefreshRate() {
        return prefs.getInt("targetRefreshRate", 60);
    }

    /** The folder of the chosen GPU driver; "" for the system driver. */
    public String driverDir() {
        return read("driverPath");
    }

    public void setDriverDir(String dir) {
        putString("driverPath", dir);
    }

    public void setDriverLibrary(String library) {
        putString("driverLibrary", library);
    }

    public void setDriverEnabled(boolean enabled) {
        editor().putBoolean("driverEnabled", enabled).apply();
    }

    /** How a driver fared, kept per driver id. */
    public void putDriverStatus(String id, String status) {
        putString("driverStatus." + id, status);
    }

    /** The driver rescue waiting to be offered; "" when none. */
    public void setRescueOffer(String offer) {
        putString("rescueOffer", offer);
    }

    public void setDriverNotice(String notice) {
        putString("driverNotice", notice);
    }

    public int botCount() {
        return prefs.getInt("botCount", 0);
    }

    public void setBotCount(int count) {
        editor().putInt("botCount", count).apply();
    }

    /** The bots' skill, 0 to 3: an index into the difficulty names. */
    public int botDifficulty() {
        return prefs.getInt("botSkill", 0);
    }
}
