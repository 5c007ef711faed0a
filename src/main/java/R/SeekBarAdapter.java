package R;

import android.widget.SeekBar;

/**
 * A SeekBar listener that only needs progress changes: touch start and stop do nothing, so a
 * subclass overrides onProgressChanged alone.
 */
public abstract class SeekBarAdapter implements SeekBar.OnSeekBarChangeListener {

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
