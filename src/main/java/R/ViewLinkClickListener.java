/*
 * Dialog click handler that opens its Uri in whatever app handles a VIEW intent; both kind
 * branches do the same thing.
 */
package R;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public final class ViewLinkClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Activity activity;
    public final Uri uri;

    public ViewLinkClickListener(Activity activity, Uri uri, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.uri = uri;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                Activity activity = this.activity;
                Uri uri = this.uri;
                // Any exception from starting the activity, such as no app handling the Uri, is
                // swallowed, so a failed open is not reported.
                try {
                    activity.startActivity(new Intent("android.intent.action.VIEW", uri));
                    break;
                } catch (Exception ignored) {
                }
                break;
            default:
                Activity otherActivity = this.activity;
                Uri otherUri = this.uri;
                try {
                    otherActivity.startActivity(new Intent("android.intent.action.VIEW", otherUri));
                    break;
                } catch (Exception ignored) {
                }
                break;
        }
    }
}
