/*
 * Stand-in for the parameters of AndroidX AppCompat's AlertDialog.Builder (AndroidX is not served by any registry
 * here), under the name the launcher's files give them.
 */
package dialog;

import android.content.DialogInterface;
import android.view.View;

public final class AlertParams {
    public CharSequence title;
    public CharSequence message;
    public boolean cancelable = true;
    public View view;
    public CharSequence[] items;
    public DialogInterface.OnClickListener onItemClick;
    public DialogInterface.OnCancelListener onCancelListener;
}
