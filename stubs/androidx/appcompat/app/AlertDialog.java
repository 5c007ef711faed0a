/*
 * Stand-in for AndroidX AppCompat's AlertDialog (AndroidX is not served by any registry here): the platform
 * dialog under AppCompat's name, as R.AlertBuilder.show() returns it.
 */
package androidx.appcompat.app;

import android.content.Context;

public class AlertDialog extends android.app.AlertDialog {
    public AlertDialog(Context context) {
        super(context);
    }
}
