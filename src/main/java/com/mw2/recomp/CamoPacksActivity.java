/*
 * Presents the camo packs in a list and installs packs imported from archives into the camos
 * folder of the game directory. onCreate resolves the game directory, builds the list header with
 * its two buttons and its enable switch, loads the pack state and calls refreshPackList.
 * refreshPackList merges the packs bundled as assets with the pack folders on disk into the packs
 * field. Imports run on a background Thread through DownloadTask, which receives this activity and
 * a dialog. The picked file goes to the document picker callback; index assets go through
 * downloadPacks. collectImageFiles flattens an archive, including archives nested one level deep,
 * into PackFile entries. importPack turns such a list into a pack folder with a pack.json,
 * building it in a hidden staging folder before it replaces the installed one.
 */
package com.mw2.recomp;

import R.CamoPackItem;
import R.DispatchTask;
import R.ErrorTextFormatter;
import R.HeaderClickListener;
import R.SwitchCheckListener;
import R.DownloadTask;
import R.PackAdapter;
import R.RemotePack;
import R.RemoteBase;
import R.PackState;
import R.AppPrefs;
import R.CamoEntry;
import R.CamoCodec;
import R.ZipEntryLoader;
import R.PackFile;
import R.PackInfo;
import R.RgbImage;
import R.DecodeException;

import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.collections.MapsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function1;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

/**
 * Lists the camo packs shipped with the app and those installed in the game
 * directory, and installs imported packs.
 */
public final class CamoPacksActivity extends AppCompatActivity {
    /**
     * Sorted pack items from the last refreshPackList. It starts empty so that code reading it
     * before the first refresh sees an empty list rather than null.
     */
    public List<CamoPackItem> packs = CollectionsKt.emptyList();
    /**
     * Replaced by ErrorTextFormatter.loadState in onCreate and on every refresh. Its enabled flag
     * sets the switch, and its disabledPacks set keeps those packs out of the skin count.
     */
    public PackState packState = new PackState();

    /**
     * Set in onCreate from the saved preference, or from a "game" folder in app storage when that
     * preference is empty. The camos folder and the pack state are both found from it.
     */
    public String gameDirectory;
    public ListView list;
    public View header;

    /**
     * Registered as a field initializer so it exists before the activity starts, as the result API
     * requires. It receives the URI chosen in the system document picker.
     */
    public final ActivityResultLauncher<String[]> archivePicker = registerForActivityResult(new ActivityResultContracts.OpenDocument(), uri -> {
        // The picked archive is imported like a downloaded pack, without a checksum.
        if (uri == null) return;
        // The URI's last path segment is used only when the query returns no row or a null display
        // name.
        String pickedName = uri.getLastPathSegment();
        Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst() && cursor.getString(0) != null) pickedName = cursor.getString(0);
            cursor.close();
        }
        // The dialog cannot be cancelled. It is shown and passed to the task so the task can close
        // it.
        AlertDialog.Builder busy = new AlertDialog.Builder(this);
        busy.setTitle(R.string.title_camo_packs);
        busy.setMessage(R.string.msg_importing_camos);
        busy.setCancelable(false);
        // The single RemotePack has an empty id, name, author and checksum, and carries the
        // content URI where a download URL would be. The staging path is import.zip in the cache
        // directory, and the index comes from DownloadTask.readIndex.
        new Thread(new DownloadTask(this, CollectionsKt.arrayListOf(pickedName), CollectionsKt.listOf(new File(getCacheDir(), "import.zip").getPath()),
            CollectionsKt.arrayListOf(new RemotePack("", "", "", uri.toString(), "")), CollectionsKt.arrayListOf(uri.toString()), DownloadTask.readIndex(this), busy.show())).start();
    });

    /** Collects the image files of an archive, including those inside nested .iwd/.zip archives. */
    public static ArrayList<PackFile> collectImageFiles(ZipFile zip) throws IOException {
        // Lists only file entries, in archive order; directories are skipped. Nested archives are
        // expanded in place, so their images follow the images listed before them.
        ArrayList<PackFile> out = new ArrayList<>();
        Enumeration<? extends ZipEntry> entries = zip.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            if (entry.isDirectory()) continue;
            // Names are normalised to forward slashes and lower case before any test, so matching
            // ignores case and handles backslash separators. For example, "Images\Foo.PNG" becomes
            // "images/foo.png".
            String path = StringsKt.replace(entry.getName(), '\\', '/', false).toLowerCase(Locale.ROOT);
            if (!StringsKt.endsWith(path, ".iwd", false) && !StringsKt.endsWith(path, ".zip", false)) {
                if (CamoCodec.isImageFile(path)) {
                    // The loader is given the ZipFile and the entry, not the bytes, so the ZipFile
                    // has to stay open until these files are read.
                    out.add(new PackFile(path, new ZipEntryLoader(zip, 2, entry)));
                }
                continue;
            }
            // Images inside a nested archive are read into memory.
            ZipInputStream stream = new ZipInputStream(zip.getInputStream(entry));
            try {
                while (true) {
                    ZipEntry inner = stream.getNextEntry();
                    if (inner == null) break;
                    String innerName = StringsKt.replace(inner.getName(), '\\', '/', false).toLowerCase(Locale.ROOT);
                    // Inner names get the outer archive path as a prefix, for example
                    // "mods/a.iwd/images/x.png". This keeps them apart from top-level entries that
                    // have the same inner name. An archive inside a nested archive is not opened;
                    // it is only tested with isImageFile.
                    String innerPath = path + "/" + innerName;
                    if (!inner.isDirectory()) {
                        if (!CamoCodec.isImageFile(innerPath)) continue;
                        // readBytes returns only the current inner entry, because ZipInputStream
                        // reports end of stream at each entry boundary.
                        byte[] bytes = ByteStreamsKt.readBytes(stream);
                        out.add(new PackFile(innerPath, new DispatchTask(1, bytes)));
                    }
                }
            } catch (Throwable e) {
                // On failure the stream is closed and any error from closing is attached to the
                // original exception before it is rethrown. On success the stream is closed after
                // the loop.
                CloseableKt.closeFinally(stream, e);
                throw e;
            }
            CloseableKt.closeFinally(stream, null);
        }
        return out;
    }

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131492894);
        setTitle(getString(R.string.title_camo_packs));

        // An empty preference falls back to "/game" under the external files directory, or under
        // internal files when external storage is unavailable.
        gameDirectory = new AppPrefs(this).gamePath();
        if (gameDirectory.length() == 0) {
            File externalDir = getExternalFilesDir(null);
            String concat = (externalDir == null ? getFilesDir() : externalDir).getAbsolutePath() + "/game";
            gameDirectory = concat;
        }

        list = findViewById(2131296345);

        LayoutInflater inflater = getLayoutInflater();
        boolean root = false;
        // The header is inflated with the list as parent for layout parameters but not attached.
        // addHeaderView then adds it with null data and as not selectable.
        View viewInflate = inflater.inflate(2131492901, list, root);
        header = viewInflate;
        list.addHeaderView(viewInflate, null, root);

        // visible is 0, which is View.VISIBLE. The same value is the mode argument for this
        // button's listener and for the switch listener; the import button gets mode 1.
        int visible = 0;
        ((Button) header.findViewById(R.id.button_share_ws_camo_pack)).setOnClickListener(new HeaderClickListener(this, visible));
        Button importButton = (Button) header.findViewById(2131296344);
        // The import button is hidden (8 is View.GONE) when the bundled index gives no packs.
        importButton.setVisibility(loadRemotePacks().isEmpty() ? 8 : visible);
        importButton.setOnClickListener(new HeaderClickListener(this, 1));

        Switch aSwitch = (Switch) header.findViewById(R.id.switch_enable_hdrl_camos);
        // The state is applied with setChecked before the listener is attached, so setting the
        // initial value does not fire the listener.
        packState = ErrorTextFormatter.loadState(gameDirectory);
        aSwitch.setChecked(packState.enabled);
        aSwitch.setOnCheckedChangeListener(new SwitchCheckListener(this, visible));

        // refreshPackList uses both list and header, so it must run after both are set.
        refreshPackList();
    }

    public final void downloadPacks(List<String> imagePaths, ArrayList<RemotePack> asPacks,
                               ArrayList<String> assetNames, ArrayList<String> assetUrls, String jindexJson) {
        AlertDialog.Builder cancelDialog = new AlertDialog.Builder(this);
        cancelDialog.setTitle(R.string.msg_downloading);
        cancelDialog.setMessage(R.string.msg_downloading_camos);
        cancelDialog.setCancelable(false);
        // The dialog cannot be cancelled and is handed to the task, which runs without this method
        // waiting for it.
        AlertDialog downloadDialog = cancelDialog.show();

        // The work runs on its own thread and gets the dialog to close.
        new Thread(new DownloadTask(this, assetNames, imagePaths, asPacks, assetUrls, jindexJson, downloadDialog)).start();
    }

    /** Reads the bundled camo-packs.json index; empty when this build ships none. */
    public final List<RemotePack> loadRemotePacks() {
        InputStream in;
        try {
            in = getAssets().open("camo-packs.json");
        } catch (Throwable expected) {  // FileNotFoundException, SecurityException, OutOfMemoryError…
            return CollectionsKt.emptyList();
        }

        String text;
        try {
            text = new String(ByteStreamsKt.readBytes(in), Charsets.UTF_8);
        } catch (Throwable expected) {  // IOException, SecurityException, OutOfMemoryError…
            try {
                CloseableKt.closeFinally(in, expected);
            } catch (Throwable ignored) {
            }
            return CollectionsKt.emptyList();
        }

        try {
            CloseableKt.closeFinally(in, null);
            // Expects release.repo, release.tag and a packs array. A missing required key throws,
            // and the whole index becomes an empty list.
            JSONObject root = new JSONObject(text);
            JSONObject release = root.getJSONObject("release");
            StringBuilder baseStringBuilder = new StringBuilder();
            baseStringBuilder.append("https://github.com/");
            baseStringBuilder.append(release.getString("repo"));
            baseStringBuilder.append("/releases/download/");
            baseStringBuilder.append(release.getString("tag"));
            baseStringBuilder.append('/');
            // The base is the release download path built from repo and tag and passed through
            // RemoteBase.rebase. Each asset name is appended to it directly.
            String base = RemoteBase.rebase(baseStringBuilder.toString());

            JSONArray arr = root.getJSONArray("packs");
            List<JSONObject> entries = new ArrayList<>();
            // Copies the JSONArray into a list of objects. An element that is not an object makes
            // getJSONObject throw, which drops the whole index.
            IntRange rangeUntil = RangesKt.until(0, arr.length());
            int collectionSize = CollectionsKt.collectionSizeOrDefault(rangeUntil, 10);
            ArrayList collectionSizeArrayList = new ArrayList(collectionSize);
            Iterator iterator = rangeUntil.iterator();
            while (((IntIterator) iterator).hasNext()) {
                int i = ((IntIterator) iterator).nextInt();
                collectionSizeArrayList.add(arr.getJSONObject(i));
            }

            iterator = collectionSizeArrayList.iterator();
            while (iterator.hasNext()) {
                Object next = iterator.next();
                entries.add((JSONObject) next);
            }
            List<JSONObject> jsonObjectList = entries;

            List<RemotePack> out = new ArrayList<>();
            for (JSONObject e : jsonObjectList) {
                // Entries with no asset are skipped. id and name are required; author and sha256
                // default to empty strings through optString.
                if (e.optString("asset").length() > 0) {
                    String string = e.getString("id");
                    String string2 = e.getString("name");
                    String string3 = e.optString("author");
                    StringBuilder sb = new StringBuilder();
                    sb.append(base);
                    sb.append(e.getString("asset"));
                    out.add(new RemotePack(string, string2, string3, sb.toString(), e.optString("sha256")));
                }
            }
            return out;
        } catch (Throwable expected) {  // JSONException / OutOfMemoryError — the index is best-effort
            return CollectionsKt.emptyList();
        }
    }

    public final void refreshPackList() {
        String str = gameDirectory;
        // Shipped packs first, then the folders in the game directory; a folder
        // with the same name replaces the shipped entry. The map keeps them sorted by name.
        TreeMap map = new TreeMap();
        // Index of the skin count within the plural format arguments.
        int unumberable = 1;
        String[] shippedPacks = new String[0];
        try {
            // list can return null. An exception leaves the shipped list empty, so only the disk
            // folders are shown.
            String[] assetList = getAssets().list("camos");
            shippedPacks = assetList == null ? new String[0] : assetList;
        } catch (Throwable expected) {  // IOException / SecurityException / OutOfMemoryError
        }

        int length = shippedPacks.length;
        for (int i = 0; i < length; i++) {
            String dir = shippedPacks[i];
            InputStream in;
            try {
                String string = "camos/" + dir + "/pack.json";
                in = getAssets().open(string);
            } catch (Throwable expected) {  // FileNotFoundException, SecurityException, OutOfMemoryError…
                // pack.json missing or unreadable — skip
                continue;
            }
            String text;
            try {
                byte[] allBytes = ByteStreamsKt.readBytes(in);
                text = new String(allBytes, Charsets.UTF_8);
            } catch (Throwable expected) {  // IOException, SecurityException, OutOfMemoryError…
                try {
                    CloseableKt.closeFinally(in, expected);
                } catch (Throwable ignored) {
                }
                continue;
            }
            try {
                CloseableKt.closeFinally(in, null);
            } catch (Throwable expected) {
                continue;
            }

            // Shipped packs are parsed with no folder and with the bundled flag set. A null result
            // leaves the pack out.
            CamoPackItem parsed = ErrorTextFormatter.parsePack(dir, text, null, true);
            if (parsed != null) {
                map.put(dir, parsed);
            }
        }

        File[] listFiles = ErrorTextFormatter.camosFolder(str).listFiles();
        // listFiles returns null when the folder is missing or unreadable; that case is treated as
        // no installed packs.
        if (listFiles == null) listFiles = new File[0];
        for (File file : listFiles) {
            if (file.isDirectory()) {
                File file2 = new File(file, "pack.json");
                String jsonText;
                try {
                    jsonText = FilesKt.readText(file2, Charsets.UTF_8);
                } catch (Throwable expected) {  // IOException, SecurityException, OutOfMemoryError…
                    // no readable pack.json — skip
                    continue;
                }

                String name = file.getName();
                String[] shipped = shippedPacks;
                // A disk folder whose name matches a shipped pack is marked as bundled.
                boolean bundled = ArraysKt.contains(shipped, file.getName());
                CamoPackItem parsedFolder = ErrorTextFormatter.parsePack(name, jsonText, file, bundled);
                if (parsedFolder == null) continue;
                map.put(file.getName(), parsedFolder);
            }
        }
        Collection<CamoPackItem> value2 = map.values();
        // TreeMap values come out in String order of the folder name, which is case-sensitive, not
        // in order of display name.
        List<CamoPackItem> list2 = CollectionsKt.toList(value2);
        packs = list2;

        String str2 = gameDirectory;
        // The state is reloaded from the game directory on every refresh, so disabledPacks matches
        // what is stored.
        packState = ErrorTextFormatter.loadState(str2);

        TextView viewById = header.findViewById(2131296343);
        if (packs.isEmpty()) {
            viewById.setText(R.string.no_camo_packs);
        } else {
            Resources resources = getResources();
            // pc selects the plural form. The arguments are the pack count and the skin count of
            // enabled packs. For example, three packs with 10, 4 and 6 skins, where the 4-skin
            // pack is disabled, give (3, 16).
            int pc = packs.size();
            Object[] formatArgs = new Object[2];
            formatArgs[0] = packs.size();
            // Skins of the packs that aren't switched off.
            int nSkins = 0;
            for (CamoPackItem pack : packs) {
                if (!packState.disabledPacks.contains(pack.id)) {
                    nSkins += pack.skins.size();
                }
            }
            formatArgs[unumberable] = Integer.valueOf(nSkins);
            viewById.setText(resources.getQuantityString(2131623938, pc, formatArgs));
        }

        // The scroll position is captured before the adapter is replaced and restored afterwards,
        // so a refresh keeps the list where it was. The first child's top, less the list's top
        // padding, is passed back as the offset.
        int index = list.getFirstVisiblePosition();
        View viewGroup = list.getChildAt(0);
        int top;
        if (viewGroup == null) {
            top = 0;
        } else {
            top = viewGroup.getTop();
        }
        list.setAdapter(new PackAdapter(this, 0));
        int paddingTop = top - list.getPaddingTop();
        list.setSelectionFromTop(index, paddingTop);
    }

    public final void showMessage(String title, String msg) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(title);
        alertDialog.setMessage(msg);
        int idOK = 2131689632;
        // The neutral button has no listener, so pressing it only closes the dialog.
        alertDialog.setNeutralButton(idOK, null);
        alertDialog.show();
    }

    /**
     * Installs the camos found in one imported file as a pack in the game's camos
     * folder and returns a message describing the result.
     */
    public final String importPack(ArrayList<PackFile> files, String jname, String jindexJson, String name) {
        // 47 and 46 are the character codes of '/' and '.'. The key is the file name in lower
        // case, without its directory or last extension. For example, "dl/Urban_Camo.v2.zip" gives
        // "urban_camo.v2".
        int lastSlas = jname.lastIndexOf(47);
        String name2 = jname.substring(lastSlas + 1);
        int dot = name2.lastIndexOf(46);
        if (dot != -1) name2 = name2.substring(0, dot);
        String packKey = name2.toLowerCase(Locale.ROOT);

        // The first index entry with a glob matching the file names the pack.
        PackInfo packInfo = null;
        JSONArray indexPacks = null;
        try {
            // A missing or malformed index is ignored, and the pack is then named from the file.
            indexPacks = new JSONObject(jindexJson).getJSONArray("packs");
        } catch (Exception expected) {
        }
        if (indexPacks != null) {
            int n = indexPacks.length();
            for (int i = 0; i < n; i++) {
                JSONObject p = indexPacks.optJSONObject(i);
                if (p == null) continue;
                JSONArray arr = p.optJSONArray("match");
                if (arr == null) continue;
                boolean hit = false;
                IntRange kIndices = RangesKt.until(0, arr.length());
                // Entries with an empty match array cannot match and are skipped.
                boolean isEmpty = kIndices.isEmpty();
                if (isEmpty) {
                    continue;
                }
                Iterator kIterator = kIndices.iterator();
                while (((IntIterator) kIterator).hasNext()) {
                    String globStr = arr.optString(((IntIterator) kIterator).nextInt());
                    Function1<String, CharSequence> groups = piece -> Pattern.quote(piece);
                    // The glob is split on '*', each piece is quoted literally and the pieces are
                    // joined with ".*". Only '*' acts as a wildcard, and the whole key must match.
                    // For example, "urban*" splits into "urban" and an empty piece, so it matches
                    // "urban_camo.v2" but not "my_urban".
                    String joined = CollectionsKt.joinToString(StringsKt.split(globStr, new String[]{"*"}, false, 0), ".*", "", "", -1, "...", groups);
                    Pattern pattern = Pattern.compile(joined);
                    if (pattern.matcher(packKey).matches()) {
                        hit = true;
                        break;
                    }
                }
                if (hit) {
                    HashMap<String, String> nms = new HashMap<>();
                    // The optional names object is copied into a string map that is later passed
                    // to CamoCodec.collectEntries.
                    JSONObject names = p.optJSONObject("names");
                    if (names != null) {
                        Iterator<String> keys = names.keys();
                        while (keys.hasNext()) {
                            String k = keys.next();
                            nms.put(k, names.optString(k));
                        }
                    }
                    packInfo = new PackInfo(p.optString("id"), p.optString("name"), p.optString("label"),
                        p.optString("author"), p.optString("url"), nms);
                    break;
                }
            }
        }
        // A non-empty name argument wins. Otherwise the index name is used, and failing that a
        // name derived from jname without its last extension (all of jname when it has no dot).
        String packName = name.isEmpty()
            ? (packInfo != null ? packInfo.name : CamoCodec.nameFromFile(StringsKt.substringBeforeLast(jname, '.', jname)))
            : name;
        // The folder id comes from the matched index entry. Otherwise it comes from
        // CamoCodec.folderFor of the pack name, with "pack" when that is empty too.
        String packId = packInfo != null ? packInfo.id : "";
        if (packId.length() == 0) {
            packId = CamoCodec.folderFor(packName);
            if (packId.isEmpty()) packId = "pack";
        }

        // Importing replaces the pack's folder once the new camos are written; a failed import keeps the old one.
        File camosDir = new File(gameDirectory, "camos");
        File installed = new File(camosDir, packId);
        // The staging folder name starts with a dot and the folder is deleted first, so files left
        // by an earlier import do not mix in.
        File dir = new File(camosDir, "." + packId + ".import");
        FilesKt.deleteRecursively(dir);
        String author = (packInfo != null ? (String) packInfo.author : "");
        String url = (packInfo != null ? (String) packInfo.url : "");
        String label = (packInfo != null ? (String) packInfo.label : "");
        Map names = (packInfo != null ? (HashMap) packInfo.names : MapsKt.emptyMap());

        List<CamoEntry> all = CamoCodec.collectEntries(files, packName, names);
        JSONArray camos = new JSONArray();
        Function1<byte[], RgbImage> decode_fn = bytes -> {
            // decode_fn returns null when BitmapFactory cannot decode the bytes. Otherwise it
            // copies the pixels row by row as ARGB ints.
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap == null) return null;
            int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            return new RgbImage(bitmap.getWidth(), bitmap.getHeight(), pixels);
        };
        Function1<RgbImage, byte[]> writeImage2_fn = img -> {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // Encodes the image as PNG. The quality value of 100 has no effect on this lossless
            // format.
            Bitmap.createBitmap(img.pixels, img.width, img.height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
            return png.toByteArray();
        };
        for (CamoEntry e : all) {
            // An exception for one camo drops only that camo. Files it already wrote stay in the
            // staging folder but are not listed in pack.json.
            try {
                String id = e.id;
                Map<String, PackFile> files2 = e.files2;
                Map<String, PackFile> skins = e.skins;
                List<PackFile> frameFiles = e.frameFiles;
                String target = e.target;
                JSONObject obj = new JSONObject().put("id", id).put("name", e.name);
                // target is written only when it is non-empty.
                if (target.length() > 0) obj.put("target", target);

                // A camo comes as weapon skins, as animation frames, or as
                // specular/colour maps; base is the image the swatch falls back on.
                RgbImage base;
                if (!skins.isEmpty()) {
                    JSONObject sk = new JSONObject();
                    RgbImage best = null;
                    float bestF = -1f;
                    for (Map.Entry<String, PackFile> se : skins.entrySet()) {
                        String key = se.getKey();
                        PackFile pf = se.getValue();
                        Pair<RgbImage, Float> pick;
                        try {
                            // pickBest reduces a decoded skin to an image and a score. A skin that
                            // throws is left out of the weapons object.
                            pick = CamoCodec.pickBest(CamoCodec.decode(decode_fn, pf));
                        } catch (Exception ex) {
                            // skip weapons whose skin doesn't decode
                            continue;
                        }
                        RgbImage img = (RgbImage) pick.getFirst();
                        float s = ((Number) pick.getSecond()).floatValue();
                        String outPath = id + "/" + key + ".png";
                        CamoCodec.writeImage(dir, writeImage2_fn, img, outPath);
                        sk.put(key, outPath);
                        // The highest-scoring skin also becomes the camo's image.
                        if (s > bestF) {
                            bestF = s;
                            best = img;
                        }
                    }
                    // The throw is caught by the per-camo handler, so a camo whose skins all fail
                    // is dropped.
                    if (best == null) throw new DecodeException("none of its weapon skins decodes", 0);
                    obj.put("weapons", sk);
                    String outBase = id + ".png";
                    CamoCodec.writeImage(dir, writeImage2_fn, best, outBase);
                    obj.put("image", outBase);
                    base = best;
                } else if (!frameFiles.isEmpty()) {
                    // Several images: animate those sized like the first one.
                    List<RgbImage> decoded = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(frameFiles, 10));
                    for (PackFile f : frameFiles) {
                        RgbImage img = CamoCodec.decode(decode_fn, f);
                        // Each frame is passed through CamoCodec.fit with 256. A frame that fails
                        // to decode throws and drops the whole camo.
                        decoded.add(CamoCodec.fit(img, 256));
                    }
                    List<RgbImage> group = new ArrayList<>();
                    // Frames whose size differs from the first decoded frame are dropped. For
                    // example, sizes 256x256, 128x128 and 256x256 leave two frames.
                    for (RgbImage it : decoded) {
                        RgbImage ref = decoded.get(0);
                        if (it.width == ref.width && it.height == ref.height) group.add(it);
                    }
                    RgbImage baseImage = group.get(0);
                    base = baseImage;
                    // Two or more frames become an animation at a fixed 12 fps, stored as
                    // id/0.png, id/1.png and so on. A single frame is stored as a still image.
                    if (group.size() > 1) {
                        List<String> paths = new ArrayList<>();
                        int fidx = 0;
                        for (RgbImage frame : group) {
                            String p = id + "/" + (fidx++) + ".png";
                            CamoCodec.writeImage(dir, writeImage2_fn, frame, p);
                            paths.add(p);
                        }
                        obj.put("frames", new JSONArray(paths));
                        obj.put("fps", 12);
                    } else {
                        String outBase = id + ".png";
                        CamoCodec.writeImage(dir, writeImage2_fn, baseImage, outBase);
                        obj.put("image", outBase);
                    }
                } else {
                    // specular/colour maps are written as _spc/_col images
                    base = null;
                    // Specular is tried before colour, so base is the specular map when both are
                    // present. Each map is stored under its key, for example "specular":
                    // "id_spc.png".
                    for (Object item : CollectionsKt.listOf(new Pair[] {new Pair("specular", "spc"), new Pair("colour", "col")})) {
                        Pair kv = (Pair) item;
                        String key = (String) kv.getFirst();
                        String suffix = (String) kv.getSecond();
                        PackFile pf = files2.get(key);
                        if (pf == null) continue;
                        RgbImage img = CamoCodec.fit(CamoCodec.decode(decode_fn, pf), 256);
                        String outBase = id + "_" + suffix + ".png";
                        CamoCodec.writeImage(dir, writeImage2_fn, img, outBase);
                        obj.put(key, outBase);
                        if (base == null) base = img;
                    }
                    // With neither map present the camo has nothing to show and is skipped.
                    if (base == null) continue;
                }

                // swatch: explicit asset if present, else a square crop of the camo image
                RgbImage swatch = null;
                try {
                    PackFile swatchFile = files2.get("swatch");
                    if (swatchFile != null) {
                        RgbImage sw = CamoCodec.decode(decode_fn, swatchFile);
                        swatch = CamoCodec.fit(sw, 128);
                    }
                } catch (Exception ex) { swatch = null; }

                if (swatch == null) {
                    // Takes the top-left square, whose side is the shorter edge of base, and cover
                    // scales it to 128x128. For example, a 256x128 image gives its left 128x128
                    // square.
                    int side = Math.min(base.width, base.height);
                    int[] out = new int[side * side];
                    for (int y = 0; y < side; y++) {
                        for (int x = 0; x < side; x++) out[y * side + x] = base.pixels[y * base.width + x];
                    }
                    swatch = CamoCodec.cover(new RgbImage(side, side, out), 128, 128);
                }
                String swatchPath = id + "_swatch.png";
                CamoCodec.writeImage(dir, writeImage2_fn, swatch, swatchPath);
                obj.put("swatch", swatchPath);

                // banner: explicit asset only
                PackFile bannerFile = files2.get("banner");
                if (bannerFile != null) {
                    try {
                        RgbImage ban = CamoCodec.decode(decode_fn, bannerFile);
                        // A banner is only made from its own asset, filled to 408x152. If decoding
                        // fails, the banner key is left out and the camo is still kept.
                        RgbImage bi = CamoCodec.cover(ban, 408, 152);
                        String bp = id + "_banner.png";
                        CamoCodec.writeImage(dir, writeImage2_fn, bi, bp);
                        obj.put("banner", bp);
                    } catch (Exception ex) {
                    }
                }

                camos.put(obj);
            } catch (Exception e2) {
                continue;
            }
        }

        int count = camos.length();
        // With no usable camos the staging folder is removed, the installed pack is left
        // unchanged, and the message names jname.
        if (count == 0) {
            FilesKt.deleteRecursively(dir);
            return getString(R.string.camo_pack_no_camos, jname);
        }
        try {
            // author and url are empty strings when no index entry matched. label is added only
            // when it is non-empty. toString(2) writes the JSON with an indent of two spaces.
            JSONObject meta = new JSONObject()
                .put("name", packName)
                .put("author", author)
                .put("url", url);
            if (label.length() > 0) meta.put("label", label);
            meta.put("camos", camos);
            File metaFile = new File(dir, "pack.json");
            FilesKt.writeText(metaFile, meta.toString(2) + "\n", Charsets.UTF_8);
        } catch (JSONException ex) {
            // JSONException is a checked exception; sneakyThrow lets it leave importPack unchanged
            // although the method declares no exceptions.
            throw sneakyThrow(ex);
        }
        // The installed folder is deleted only after pack.json has been written. The staging
        // folder is then renamed into its place.
        FilesKt.deleteRecursively(installed);
        dir.renameTo(installed);

        // count selects the plural form and is also the second format argument, after the pack
        // name.
        return getResources().getQuantityString(R.plurals.camo_pack_installed, count, packName, count);
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at runtime, so the original throwable propagates
        // as it is. The RuntimeException return type lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }

    public static final int NONE = 0;
}
