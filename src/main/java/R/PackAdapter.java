/*
 * Supplies the camo packs list with one row per entry of the activity's packs list, read by index
 * on every call. Each row shows the pack's name and label, its author and camo count, a tag for
 * shipped packs, and a strip of swatch images. Its switch reflects and edits the activity's
 * packState, and a long click hands the pack to CamoPackLongClickListener. Rows may be recycled
 * views, so getView resets every part it fills.
 */
package R;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.mw2.recomp.CamoPacksActivity;

import java.io.File;
import java.io.InputStream;

import org.json.JSONObject;

/** The rows of the camo packs list, one per pack of activity.packs. */
public final class PackAdapter extends BaseAdapter {
    public final CamoPacksActivity activity;

    public PackAdapter(CamoPacksActivity activity, int kind) {
        this.activity = activity;
    }

    @Override
    public final int getCount() {
        return activity.packs.size();
    }

    @Override
    public final Object getItem(int position) {
        return activity.packs.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        CamoPackItem pack = activity.packs.get(position);
        // A recycled row still holds the previous pack's swatches and switch listener, which the
        // steps below clear before filling it again.
        View row = convertView != null ? convertView : activity.getLayoutInflater().inflate(com.mw2.recomp.R.layout.camo_pack_row, parent, false);

        ((TextView) row.findViewById(com.mw2.recomp.R.id.camo_pack_name)).setText(pack.label.isEmpty() ? pack.name : pack.name + " · " + pack.label);
        // The count is passed twice: once to pick the plural form, once as the format argument.
        String details = activity.getResources().getQuantityString(com.mw2.recomp.R.plurals.camo_pack_camos, pack.skins.size(), pack.skins.size());
        if (!pack.author.isEmpty()) details = pack.author + " · " + details;
        if (pack.builtIn) details = details + " · " + activity.getString(com.mw2.recomp.R.string.camo_pack_built_in_tag);
        ((TextView) row.findViewById(com.mw2.recomp.R.id.camo_pack_details)).setText(details);

        // The camos' swatches, from the pack's folder or, for a shipped pack, the app's assets.
        LinearLayout swatches = row.findViewById(com.mw2.recomp.R.id.camo_pack_swatches);
        swatches.removeAllViews();
        // Swatches are 48 dp squares in pixels; at density 2.0 that is 96 px.
        int side = (int) (48 * activity.getResources().getDisplayMetrics().density);
        for (JSONObject camo : pack.skins) {
            String swatch = camo.optString("swatch");
            if (swatch.isEmpty()) continue;
            Bitmap bitmap = null;
            try {
                // A pack with no folder is a shipped one, read from assets at camos/<id>/<swatch>.
                if (pack.folder != null) {
                    bitmap = BitmapFactory.decodeFile(new File(pack.folder, swatch).getPath());
                } else {
                    InputStream in = activity.getAssets().open("camos/" + pack.id + "/" + swatch);
                    bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                }
            } catch (Exception expected) {  // a missing swatch leaves its place out
            }
            // A file that decodes to no image also leaves its place out.
            if (bitmap == null) continue;
            ImageView image = new ImageView(activity);
            image.setImageBitmap(bitmap);
            swatches.addView(image, new LinearLayout.LayoutParams(side, side));
        }

        Switch toggle = row.findViewById(com.mw2.recomp.R.id.camo_pack_switch);
        // Clearing the listener first keeps setChecked from firing the old pack's listener and
        // changing packState.
        toggle.setOnCheckedChangeListener(null);
        toggle.setChecked(!activity.packState.disabledPacks.contains(pack.id));
        // A pack shows as on unless its id is in disabledPacks; the switch stays disabled while
        // custom camos are off.
        toggle.setEnabled(activity.packState.enabled);
        toggle.setOnCheckedChangeListener(new SwitchCheckListener(activity, 1, pack.id));

        row.setOnLongClickListener(new CamoPackLongClickListener(activity, pack));
        return row;
    }
}
