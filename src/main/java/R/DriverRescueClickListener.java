package R;

import android.content.DialogInterface;

import com.mw2.recomp.MainActivity;

/**
 * Both kinds start the same "driver-rescue" task. Kind 0 passes 1 to DriverOfferAction, and any
 * other kind passes 0.
 */
public final class DriverRescueClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final DiscNotice rescueTarget;

    public DriverRescueClickListener(MainActivity activity, DiscNotice rescueTarget, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.rescueTarget = rescueTarget;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0: {
                DiscNotice target = this.rescueTarget;
                MainActivity activity = this.activity;
                int flag = MainActivity.initialFlag;
                A.b_2.N(true, "driver-rescue", 0, new DriverOfferAction(activity, target, 1), 21);
                break;
            }
            default: {
                DiscNotice target = this.rescueTarget;
                MainActivity activity = this.activity;
                int flag = MainActivity.initialFlag;
                A.b_2.N(true, "driver-rescue", 0, new DriverOfferAction(activity, target, 0), 21);
                break;
            }
        }
    }
}
