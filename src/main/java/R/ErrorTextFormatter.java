package R;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import com.mw2.recomp.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import scan.DiscScanResult;

/**
 * Base of the texts and outcomes the launcher hands around (ErrorText, NoErrorText, and the
 * driver import's ImportedOutcome, FailedOutcome, DismissedOutcome), and home of the disc-image
 * helpers: opening a stored image location, naming it, checking and hashing it against the
 * supported disc, and the disc reports.
 */
public abstract class ErrorTextFormatter {

    /** Opens a stored image location (a file path or a content Uri) for reading. The caller closes it. */
    public static FileChannel openChannel(Context context, String location) throws IOException {
        if (location.startsWith("content:")) {
            ParcelFileDescriptor fd = context.getContentResolver().openFileDescriptor(Uri.parse(location), "r");
            if (fd == null) {
                throw new IOException("cannot open " + location);
            }
            return new ParcelFileDescriptor.AutoCloseInputStream(fd).getChannel();
        }
        return FileChannel.open(new File(location).toPath(), StandardOpenOption.READ);
    }

    /** A readable name for an image location: the path, or the decoded last part of a content Uri. */
    public static String displayName(Context context, String location) {
        if (location.startsWith("content:")) {
            String segment = Uri.parse(location).getLastPathSegment();
            if (segment != null) {
                return segment;
            }
        }
        return location;
    }

    /** Whether the file is an Xbox 360 disc image: one whose file system opens. */
    public static boolean isDiscImage(File file) {
        try (FileChannel channel = FileChannel.open(file.toPath(), StandardOpenOption.READ)) {
            new XboxDiscImage(channel);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The supported disc of a title (its game disc, or its install disc when {@code install}), or null. */
    public static DiscEntry findDisc(Context context, long title, boolean install) {
        String id = String.format(Locale.US, "%08X", title);
        String kind = install ? "install" : "game";
        for (String[] fields : readDiscs(context)) {
            if (fields[0].equalsIgnoreCase(id) && fields[1].equals(kind)) {
                return new DiscEntry(fields[2].toLowerCase(Locale.ROOT), Long.parseLong(fields[3]), Long.valueOf(fields[4]));
            }
        }
        return null;
    }

    /**
     * The game disc a build was made from for a title id, or null. {@code fromUpdate} asks for a
     * title update's build instead; no title update ships with the app's disc list.
     */
    public static DiscEntry findBuild(Context context, Long titleId, boolean fromUpdate) {
        if (titleId == null || fromUpdate) {
            return null;
        }
        return findDisc(context, titleId, false);
    }

    /** The supported discs, one per line: title id, game or install, SHA-256, size, executable version. */
    private static List<String[]> readDiscs(Context context) {
        List<String[]> discs = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getAssets().open("discs.txt"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.trim().split("\\s+");
                if (fields.length == 5 && !fields[0].startsWith("#")) {
                    discs.add(fields);
                }
            }
        } catch (IOException ignored) {
        }
        return discs;
    }

    /** Measures an image against the supported disc: only a whole disc is worth hashing. */
    public static ImageProbe probeImage(FileChannel channel, String image, DiscEntry disc) throws IOException {
        long size = channel.size();
        ImageCoverage coverage = size == disc.size ? ImageCoverage.WHOLE
                : size < disc.size ? ImageCoverage.PARTIAL : ImageCoverage.OVERSIZED;
        return new ImageProbe(coverage);
    }

    /**
     * The lower-case hex SHA-256 of the whole channel. {@code progress} is told each new percent;
     * the hash stops, giving null, as soon as {@code mayContinue} says no.
     */
    public static String hashChannel(FileChannel channel, Function1<Integer, Unit> progress, HashProgress mayContinue)
            throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        long size = channel.size();
        ByteBuffer buffer = ByteBuffer.allocate(1 << 20);
        long position = 0;
        int percent = -1;
        while (position < size) {
            if (!mayContinue.invoke()) {
                return null;
            }
            buffer.clear();
            int n = channel.read(buffer, position);
            if (n <= 0) {
                throw new IOException("the disc image is cut short");
            }
            digest.update(buffer.array(), 0, n);
            position += n;
            int now = (int) (position * 100 / size);
            if (now != percent) {
                percent = now;
                progress.invoke(percent);
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            hex.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        return hex.toString();
    }

    /**
     * The stored verification result (a DiscMatch name) of the image at {@code location} for its
     * current size, which GameTitle.matches then sees. Null while the image is unreadable or not
     * yet verified; the background pass is then started.
     */
    public static String readDiscSha(Context context, String location) {
        DiscMatch stored;
        try (FileChannel channel = openChannel(context, location)) {
            stored = DiscVerifier.lookupStoredHash(new AppPrefs(context), location, channel.size());
        } catch (Exception e) {
            stored = null;
        }
        if (stored == null) {
            DiscVerifier.INSTANCE.start(context);
            return null;
        }
        DiscVerifier.discHashes = kotlin.collections.MapsKt.plus(DiscVerifier.discHashes, new kotlin.Pair(location, stored));
        return stored.name();
    }

    /** Whether a readDiscSha result says the image is the supported disc. */
    public static boolean verifyHash(String result) {
        return DiscMatch.SAME.name().equals(result);
    }

    /** An I/O failure as the launcher's own problem. */
    public static IOProblem toProblem(IOException e) {
        return new WrappedException(e);
    }

    /** Disc images in Downloads and the app's own files folder, for a game not yet installed. */
    public static DiscScanResult findDiscImages(MainActivity activity) {
        List<File> found = new ArrayList<>();
        File external = activity.getExternalFilesDir(null);
        File[] folders = {Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                external != null ? external : activity.getFilesDir()};
        for (File folder : folders) {
            File[] images = folder.listFiles(new RecompFileFilter(0));
            if (images != null) {
                Arrays.sort(images);
                found.addAll(Arrays.asList(images));
            }
        }
        return new DiscScanResult(found);
    }

    /**
     * The lost-disc report: the image the game was installed from is gone. With
     * {@code withLocation} it names that image.
     */
    public static String formatReport(MainActivity activity, AppPrefs prefs, boolean withLocation) {
        String source = prefs.sourcePath();
        if (!withLocation || source.length() == 0) {
            return activity.getString(com.mw2.recomp.R.string.lost_disc_text);
        }
        return activity.getString(com.mw2.recomp.R.string.lost_disc_named, displayName(activity, source));
    }

    /**
     * Whether the disc report is due, and which image it is about: the first one that differs,
     * else the first. Null until every chosen image has a result, and once the same results were
     * reported.
     */
    public static Integer selectIndex(MainActivity activity, AppPrefs prefs) {
        String key = discReportKey(activity, prefs);
        if (key == null || key.equals(prefs.read("discReport"))) {
            return null;
        }
        int index = 0;
        for (String line : key.split("\n")) {
            if (line.endsWith("\t" + DiscMatch.DIFFERS.name())) {
                return index;
            }
            index++;
        }
        return 0;
    }

    /**
     * One line per chosen image (location, size, result), or null while an image has no result.
     * The disc report stores the key it showed under "discReport".
     */
    public static String discReportKey(Context context, AppPrefs prefs) {
        StringBuilder key = new StringBuilder();
        for (String location : new String[]{prefs.gameImage(), prefs.installImage()}) {
            if (location.length() == 0) {
                continue;
            }
            DiscMatch stored;
            long size;
            try (FileChannel channel = openChannel(context, location)) {
                size = channel.size();
                stored = DiscVerifier.lookupStoredHash(prefs, location, size);
            } catch (Exception e) {
                return null;
            }
            if (stored == null) {
                return null;
            }
            if (key.length() > 0) {
                key.append('\n');
            }
            key.append(location).append('\t').append(size).append('\t').append(stored.name());
        }
        return key.length() == 0 ? null : key.toString();
    }

    /** The text of a failed patch: which title's update and why. */
    public static String format(Context context, PatchFailure failure) {
        return context.getString(com.mw2.recomp.R.string.patch_failed_text, failure.title, failure.reason);
    }

    /**
     * Folders that hold an installed game: the places searched (the app's own files, the shared
     * storage and Downloads, and their direct subfolders), and those where the game is found.
     */
    public static kotlin.Pair<List<File>, ArrayList<File>> findDataFolders(Context context) {
        List<File> roots = new ArrayList<>();
        File external = context.getExternalFilesDir(null);
        if (external != null) {
            roots.add(external);
        }
        roots.add(Environment.getExternalStorageDirectory());
        roots.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
        ArrayList<File> found = new ArrayList<>();
        GameTitle game = GameTitle.allGames.get(0);
        for (File root : roots) {
            List<File> candidates = new ArrayList<>();
            candidates.add(root);
            File[] children = root.listFiles(File::isDirectory);
            if (children != null) {
                Arrays.sort(children);
                candidates.addAll(Arrays.asList(children));
            }
            for (File candidate : candidates) {
                if (game.isInstalledAt(candidate.getAbsolutePath()) && !found.contains(candidate)) {
                    found.add(candidate);
                }
            }
        }
        return new kotlin.Pair<>(roots, found);
    }

    public static NotificationManager notificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Opens the main screen. */
    public static PendingIntent launchIntent(Context context) {
        return PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** The game's camo packs folder: one folder per pack, with its pack.json. */
    public static File camosFolder(String gameDirectory) {
        return new File(gameDirectory, "camos");
    }

    /** Whether custom camos are on and which packs are off (PackState's file in the camos folder). */
    public static PackState loadState(String gameDirectory) {
        return PackState.load(gameDirectory);
    }

    /**
     * One camo pack from its pack.json: id is its folder name, folder null for a pack shipped in the
     * app's assets. Null when the text isn't a pack or names no camos.
     */
    public static CamoPackItem parsePack(String id, String json, File folder, boolean builtIn) {
        try {
            org.json.JSONObject pack = new org.json.JSONObject(json);
            org.json.JSONArray camos = pack.getJSONArray("camos");
            List<org.json.JSONObject> skins = new ArrayList<>();
            for (int i = 0; i < camos.length(); i++) skins.add(camos.getJSONObject(i));
            if (skins.isEmpty()) return null;
            return new CamoPackItem(id, pack.optString("name", id), pack.optString("author"),
                    pack.optString("label"), folder, builtIn, skins);
        } catch (org.json.JSONException e) {
            return null;
        }
    }
}
