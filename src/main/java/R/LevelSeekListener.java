/*
 * Listens to two seek bars at once, one for the bot count and one for bot skill, and tells them
 * apart by comparing the reporting bar with levelSeekBar. Each change rewrites that bar's label.
 * The value is saved to prefs only when the user moved the bar. The activity then refreshes its
 * bots button.
 */
package R;

import android.widget.SeekBar;
import android.widget.TextView;

import com.mw2.recomp.MainActivity;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

public final class LevelSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final SeekBar levelSeekBar;
    public final TextView levelLabel;
    public final MainActivity activity;
    public final TextView skillLabel;
    public final String[] skillNames;

    public LevelSeekListener(SeekBar seekBar, TextView textView, MainActivity mainActivity, TextView textView2, String[] strArr) {
        this.levelSeekBar = seekBar;
        this.levelLabel = textView;
        this.activity = mainActivity;
        this.skillLabel = textView2;
        this.skillNames = strArr;
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        Intrinsics.checkNotNullParameter(seekBar, "bar");
        if (seekBar == this.levelSeekBar) {
            int i = MainActivity.initialFlag;
            MainActivity activity = this.activity;

            String botPlus1;
            // A count of zero gets its own string; any other count, such as 3, is formatted into a
            // second string.
            if (progress == 0) {
                botPlus1 = activity.getString(2131689524);
            } else {
                botPlus1 = activity.getString(2131689522, Integer.valueOf(progress));
            }
            Intrinsics.checkNotNull(botPlus1);
            levelLabel.setText(botPlus1);
            // Progress set from code updates the label but is not written back to prefs.
            if (fromUser) {
                activity = this.activity;
                AppPrefs prefs = activity.prefs;
                if (prefs == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                prefs.setBotCount(progress);
            }
        } else {
            int i2 = MainActivity.initialFlag;
            MainActivity activity2 = this.activity;
            // The label shows the name at the progress index, so the bar's range has to stay
            // within the bounds of skillNames.
            skillLabel.setText(activity2.getString(2131689525, skillNames[progress]));
            if (fromUser) {
                activity2 = this.activity;
                AppPrefs prefs2 = activity2.prefs;
                if (prefs2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                // The stored skill is clamped to 0..3, so a progress of 5 would be saved as 3;
                // apply writes it in the background.
                prefs2.shared().edit().putInt("botSkill", RangesKt.coerceIn(progress, 0, 3)).apply();
            }
        }
        int i3 = MainActivity.initialFlag;
        // This refresh runs for both bars and for changes made from code as well.
        activity.updateBotsButton();
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public final void onStartTrackingTouch(SeekBar seekBar) {
        Intrinsics.checkNotNullParameter(seekBar, "bar");
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public final void onStopTrackingTouch(SeekBar seekBar) {
        Intrinsics.checkNotNullParameter(seekBar, "bar");
    }
}
