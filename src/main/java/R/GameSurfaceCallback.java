/*
 * Keeps the game surface at the size GameActivity asks for before native code may use it. A
 * mismatched size only triggers setFixedSize. A later surfaceChanged that reports the exact target
 * passes the surface, size and bytes per pixel to NativeBridge. Destruction is passed on
 * unconditionally.
 */
package R;

import android.view.Surface;
import android.view.SurfaceHolder;

import com.mw2.recomp.GameActivity;
import com.mw2.recomp.NativeBridge;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

/** Forwards the game surface changes to the native renderer. */
public final class GameSurfaceCallback implements SurfaceHolder.Callback {
    public final GameActivity activity;

    public GameSurfaceCallback(GameActivity a) {
        this.activity = a;
    }

    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Intrinsics.checkNotNullParameter(holder, "holder");

        Pair<Integer, Integer> target = activity.getTargetSize();
        int targetWidth = ((Number) target.getFirst()).intValue();
        int targetHeight = ((Number) target.getSecond()).intValue();

        // Both dimensions must equal the target exactly: a target of 1280x720 with a reported
        // 1920x1080 takes the else branch, and native code sees nothing until the sizes agree.
        if (width == targetWidth && height == targetHeight) {
            Surface surface = holder.getSurface();
            int bpp = activity.getBpp();
            NativeBridge.INSTANCE.nativeSurfaceChanged(surface, width, height, bpp);
        } else {
            holder.setFixedSize(targetWidth, targetHeight);
        }
    }

    /**
     * Creation only checks the holder; native code first receives the surface in surfaceChanged.
     */
    public final void surfaceCreated(SurfaceHolder holder) {
        Intrinsics.checkNotNullParameter(holder, "holder");
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        Intrinsics.checkNotNullParameter(surfaceHolder, "holder");
        NativeBridge.INSTANCE.nativeSurfaceDestroyed();
    }
}
