package R;

import android.view.View;

import com.mw2.recomp.CamoPacksActivity;

/**
 * Long-press handler for a camo pack entry.
 */
public final class CamoPackLongClickListener implements View.OnLongClickListener {

    public final CamoPacksActivity activity;
    public final DropdownItem pack;

    public CamoPackLongClickListener(CamoPacksActivity activity, DropdownItem pack) {
        this.activity = activity;
        this.pack = pack;
    }

    @Override
    public final boolean onLongClick(View view) {
        CamoPacksActivity activity = this.activity;
        DropdownItem pack = this.pack;
        String name = pack.name;
        // Built-in packs only get an info message. Other packs get a dialog whose positive button
        // runs CamoPackDialogListener mode 0.
        if (pack.builtIn) {
            String string = activity.getString(2131689598);
            e0.f_2.d(string, "getString(...)");
            activity.showInfo(name, string);
        } else {
            AlertBuilder builder = new AlertBuilder(activity);
            ((f.c_2) builder.params).d = name;
            builder.setMessage(2131689612);
            builder.setNegativeButton(2131689618, null);
            builder.setPositiveButton(2131689611, new CamoPackDialogListener(activity, pack, 0));
            builder.show();
        }
        // Returning true consumes the long press, so no ordinary click follows.
        return true;
    }
}
