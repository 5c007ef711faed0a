/*
 * Handles a long press on a camo pack entry in CamoPacksActivity. A built-in pack only gets a
 * message through the activity's showMessage. Any other pack opens a confirmation dialog whose
 * positive button hands the pack to CamoPackDialogListener with mode 0.
 */
package R;

import android.view.View;
import androidx.appcompat.app.AlertDialog;

import com.mw2.recomp.CamoPacksActivity;

import kotlin.jvm.internal.Intrinsics;

public final class CamoPackLongClickListener implements View.OnLongClickListener {

    public final CamoPacksActivity activity;
    public final CamoPackItem pack;

    public CamoPackLongClickListener(CamoPacksActivity activity, CamoPackItem pack) {
        this.activity = activity;
        this.pack = pack;
    }

    @Override
    public final boolean onLongClick(View view) {
        CamoPacksActivity activity = this.activity;
        CamoPackItem pack = this.pack;
        String name = pack.name;
        if (pack.builtIn) {
            String string = activity.getString(2131689598);
            Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
            activity.showMessage(name, string);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(name);
            builder.setMessage(2131689612);
            builder.setNegativeButton(2131689618, null);
            builder.setPositiveButton(2131689611, new CamoPackDialogListener(activity, pack, 0));
            builder.show();
        }
        // Returning true marks the long press as consumed, so no ordinary click is performed after
        // it.
        return true;
    }
}
