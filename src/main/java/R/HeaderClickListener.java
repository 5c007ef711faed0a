/*
 * Handles the camo screen's header buttons. One kind opens the archive picker; the other lists the
 * remote packs in a multiple-choice dialog and, on Download, passes the checked ones to the
 * activity's download. Checked positions map back to packs because the labels are built in the
 * same order as the loaded list.
 */
package R;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import androidx.appcompat.app.AlertDialog;

import com.mw2.recomp.CamoPacksActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kotlin.text.StringsKt;

/** The camo screen's header buttons: kind 0 picks an archive to import, kind 1 offers the index's packs for download. */
public final class HeaderClickListener implements View.OnClickListener {
    public final CamoPacksActivity activity;
    public final int kind;

    public HeaderClickListener(CamoPacksActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        // Any kind other than 0 takes the download path.
        if (kind == 0) {
            // Any file: .zip and .iwd archives have no MIME type of their own everywhere.
            activity.archivePicker.launch(new String[]{"*/*"});
            return;
        }
        // labels[i] describes remote.get(i); the Download button relies on this shared index.
        List<RemotePack> remote = activity.loadRemotePacks();
        String[] labels = new String[remote.size()];
        for (int i = 0; i < labels.length; i++) {
            RemotePack pack = remote.get(i);
            // A pack named A by B shows as "A (B)"; an empty author shows just A.
            labels[i] = pack.author.isEmpty() ? pack.name : pack.name + " (" + pack.author + ")";
        }
        ListView choices = new ListView(activity);
        choices.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        choices.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_multiple_choice, labels));
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(com.mw2.recomp.R.string.title_download_camo_packs);
        builder.setView(choices);
        builder.setNegativeButton(com.mw2.recomp.R.string.cancel, null);
        builder.setPositiveButton(com.mw2.recomp.R.string.action_download, (dialog, which) -> {
            ArrayList<String> archivePaths = new ArrayList<>();
            ArrayList<RemotePack> chosen = new ArrayList<>();
            ArrayList<String> assetNames = new ArrayList<>();
            ArrayList<String> assetUrls = new ArrayList<>();
            for (int i = 0; i < labels.length; i++) {
                if (!choices.isItemChecked(i)) continue;
                RemotePack pack = remote.get(i);
                // The asset name is the text after the URL's last slash, or the whole URL if it
                // has none: ".../gold.zip" becomes "gold.zip", cached as cacheDir/gold.zip.
                String assetName = StringsKt.substringAfterLast(pack.url, '/', pack.url);
                archivePaths.add(new File(activity.getCacheDir(), assetName).getPath());
                chosen.add(pack);
                assetNames.add(assetName);
                assetUrls.add(pack.url);
            }
            // The four lists grow together, so index i in each describes the same pack; nothing
            // downloads when no box is checked.
            if (!chosen.isEmpty()) activity.downloadPacks(archivePaths, chosen, assetNames, assetUrls, DownloadTask.readIndex(activity));
        });
        builder.show();
    }
}
