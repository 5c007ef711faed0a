package R;

import android.content.DialogInterface;

import com.mw2.recomp.SetupActivity;

import java.util.HashSet;
import java.util.Set;

/**
 * Continues the setup's patch job past a failure: the failed title joins the skipped set and the
 * job runs again on the titles left.
 */
public final class DialogConfirmAction implements DialogInterface.OnClickListener {
    public final SetupActivity activity;
    public final PatchFailure failure;
    public final Set<String> skipped;

    public DialogConfirmAction(SetupActivity activity, PatchFailure failure, Set<String> skipped, int kind) {
        this.activity = activity;
        this.failure = failure;
        this.skipped = skipped;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Set<String> next = new HashSet<>(skipped);
        next.add(failure.title);
        activity.startPatch(next);
    }
}
