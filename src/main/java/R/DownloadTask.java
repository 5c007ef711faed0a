/*
 * The four lists run in parallel: index i of assetNames, archivePaths, assetUrls and packs
 * describes one archive, and the loop walks as many entries as packs holds. Each archive is tried
 * on its own, so a failure becomes that archive's message and the next one still runs. run blocks
 * on network and file I/O and reaches the UI only through runOnUiThread, so it is meant to run off
 * the main thread.
 */
package R;

import android.content.Context;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.mw2.recomp.CamoPacksActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;
import java.util.zip.ZipFile;

import kotlin.io.ByteStreamsKt;
import kotlin.text.Charsets;

/**
 * Fetches pack archives (a download URL, or the content Uri of a picked file) into their archive
 * paths, checks the SHA-256 the index gives, imports each one through importPack, then closes the
 * busy dialog and shows what each archive gave.
 */
public final class DownloadTask implements Runnable {
    public final CamoPacksActivity activity;
    public final List<String> assetNames;
    public final List<String> archivePaths;
    public final List<RemotePack> packs;
    public final List<String> assetUrls;
    public final String indexJson;
    public final AlertDialog dialog;

    public DownloadTask(CamoPacksActivity activity, List<String> assetNames, List<String> archivePaths, List<RemotePack> packs,
                        List<String> assetUrls, String indexJson, AlertDialog dialog) {
        this.activity = activity;
        this.assetNames = assetNames;
        this.archivePaths = archivePaths;
        this.packs = packs;
        this.assetUrls = assetUrls;
        this.indexJson = indexJson;
        this.dialog = dialog;
    }

    /** The text of the bundled camo-packs.json, "" when the app ships none. */
    public static String readIndex(Context context) {
        try (InputStream in = context.getAssets().open("camo-packs.json")) {
            return new String(ByteStreamsKt.readBytes(in), Charsets.UTF_8);
        } catch (Exception expected) {
            return "";
        }
    }

    @Override
    public final void run() {
        StringBuilder messages = new StringBuilder();
        for (int i = 0; i < packs.size(); i++) {
            String assetName = assetNames.get(i);
            String url = assetUrls.get(i);
            File archive = new File(archivePaths.get(i));
            String message;
            try {
                // A content: or file: location, as from a picked file, is opened through the
                // content resolver; anything else is fetched as a URL stream.
                InputStream in = url.startsWith("content:") || url.startsWith("file:")
                    ? activity.getContentResolver().openInputStream(Uri.parse(url))
                    : new URL(url).openStream();
                // The input is closed in the finally even when the copy fails, while the output
                // closes with the try.
                try (OutputStream out = new FileOutputStream(archive)) {
                    ByteStreamsKt.copyTo(in, out, 8192);
                } finally {
                    in.close();
                }
                String sha256 = packs.get(i).sha256;
                // An empty checksum from the index skips the check; otherwise the digest must
                // match ignoring case, so an upper-case hex value still passes.
                if (!sha256.isEmpty() && !sha256.equalsIgnoreCase(BuildState.sha256(archive))) {
                    message = activity.getString(com.mw2.recomp.R.string.camo_pack_bad_checksum, assetName);
                } else {
                    // The images are read from the archive while importPack runs, so it closes after.
                    ZipFile zip = new ZipFile(archive);
                    try {
                        message = activity.importPack(CamoPacksActivity.collectImageFiles(zip), assetName, indexJson, packs.get(i).name);
                    } finally {
                        zip.close();
                    }
                }
            } catch (Exception e) {
                // String.valueOf turns a null exception message into the text "null" for the
                // format.
                message = activity.getString(com.mw2.recomp.R.string.camo_pack_failed, assetName, String.valueOf(e.getMessage()));
            }
            // The archive is deleted after every attempt, whether it imported, failed its checksum
            // or threw.
            archive.delete();
            if (messages.length() > 0) messages.append("\n\n");
            messages.append(message);
        }
        // The dialog, the combined messages and the pack list are touched only here, once every
        // archive is done.
        activity.runOnUiThread(() -> {
            dialog.dismiss();
            activity.showMessage(activity.getString(com.mw2.recomp.R.string.title_camo_packs), messages.toString());
            activity.refreshPackList();
        });
    }
}
