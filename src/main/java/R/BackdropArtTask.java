/*
 * Runnable that shows a bitmap in the activity's backdrop view, records its key through setArtKey
 * and adjusts another view's background opacity to match.
 */
package R;

import android.graphics.Bitmap;

import com.mw2.recomp.BackdropView;
import com.mw2.recomp.MainActivity;

public final class BackdropArtTask implements Runnable {
    public final MainActivity activity;
    public final Bitmap art;
    public final long artKey;

    public BackdropArtTask(MainActivity activity, Bitmap art, long artKey) {
        this.activity = activity;
        this.art = art;
        this.artKey = artKey;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        Bitmap bitmap = this.art;
        long art = this.artKey;
        int flag = MainActivity.initialFlag;
        // Nothing is touched on a destroyed activity. A null bitmap records key 0 and leaves that
        // background fully opaque (255); a bitmap sets it to 160.
        if (activity.isDestroyed()) {
            return;
        }
        activity.setArtKey(bitmap == null ? 0L : art);
        ((BackdropView) activity.findViewById(2131296326)).setArt(bitmap);
        activity.findViewById(2131296367).getBackground().mutate().setAlpha(bitmap != null ? 160 : 255);
    }
}
