/*
 * SeekBar listener with two modes, set by which constructor is used. Kind 0 maps progress through
 * an int array, updates the label through SettingsActivity, and on user moves saves the mapped
 * value as "updateCodeBattery". Kind 1 makes the label text with a format function and passes
 * user-made progress to a callback. values and listener are stored as Object and cast back per
 * mode.
 */
package R;

import android.widget.SeekBar;
import android.widget.TextView;

import com.mw2.recomp.SettingsActivity;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class SeekBarListener extends SeekBarAdapter {

    public final int kind;

    public final Object values;

    public final Object listener;

    public final TextView label;

    public SeekBarListener(int[] values, SettingsActivity listener, TextView label) {
        this.kind = 0;
        this.values = values;
        this.listener = listener;
        this.label = label;
    }

    public SeekBarListener(TextView label, Function1 format, Function1 onChange) {
        this.kind = 1;
        this.label = label;
        this.values = format;
        this.listener = onChange;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (this.kind) {
            case 0: {
                Intrinsics.checkNotNullParameter(seekBar, "bar");
                // Progress is used as an array index, so the bar's maximum must stay below the
                // array length. For example, values {5, 10, 15} with progress 2 gives 15.
                int value = ((int[]) this.values)[progress];
                SettingsActivity.updateLabel(this.label,
                        (SettingsActivity) this.listener, value);
                // Changes not made by the user only update the label and save nothing.
                if (fromUser) {
                    AppPrefs prefs =
                            ((SettingsActivity) this.listener).prefs;
                    if (prefs == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("prefs");
                        throw null;
                    }
                    int i = ((int[]) this.values)[progress];
                    prefs.shared().edit()
                            .putInt("updateCodeBattery", i).apply();
                    break;
                }
                break;
            }
            default:
                Intrinsics.checkNotNullParameter(seekBar, "view");
                CharSequence labelText =
                        (CharSequence) ((Function1) this.values).invoke(Integer.valueOf(progress));
                this.label.setText(labelText);
                if (fromUser) {
                    ((Function1) this.listener).invoke(Integer.valueOf(progress));
                    break;
                }
                break;
        }
    }
}
