package R;

import android.widget.CompoundButton;

import com.mw2.recomp.CamoPacksActivity;

/**
 * The camo screen's switches: kind 0 turns custom camos on or off, kind 1 one pack (packId). The
 * state is saved at once and the list follows it.
 */
public final class SwitchCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final CamoPacksActivity activity;
    public final int kind;
    public final String packId;

    public SwitchCheckListener(CamoPacksActivity activity, int kind) {
        this(activity, kind, null);
    }

    public SwitchCheckListener(CamoPacksActivity activity, int kind, String packId) {
        this.activity = activity;
        this.kind = kind;
        this.packId = packId;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        if (kind == 0) {
            activity.packState.enabled = isChecked;
        } else if (isChecked) {
            activity.packState.disabledPacks.remove(packId);
        } else {
            activity.packState.disabledPacks.add(packId);
        }
        activity.packState.save(activity.gameDirectory);
        activity.refreshPackList();
    }
}
