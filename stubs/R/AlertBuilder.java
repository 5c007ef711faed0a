/*
 * Stand-in for AndroidX AppCompat's AlertDialog.Builder (AndroidX is not served by any registry here), under the
 * name the launcher's files give it. It builds the platform dialog that androidx.appcompat.app.AlertDialog stands
 * for. A button with a null listener only dismisses; a list item calls onItemClick with its index and closes.
 */
package R;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import androidx.appcompat.app.AlertDialog;
import dialog.AlertParams;

public class AlertBuilder {
    public final AlertParams params = new AlertParams();
    private final Context context;
    private final CharSequence[] buttonTexts = new CharSequence[3];
    private final DialogInterface.OnClickListener[] buttonListeners = new DialogInterface.OnClickListener[3];

    public AlertBuilder(Context context) {
        this.context = context;
    }

    public AlertBuilder setTitle(int titleId) {
        return setTitle(context.getText(titleId));
    }

    public AlertBuilder setTitle(CharSequence title) {
        params.title = title;
        return this;
    }

    public AlertBuilder setMessage(int messageId) {
        return setMessage(context.getText(messageId));
    }

    public AlertBuilder setMessage(CharSequence message) {
        params.message = message;
        return this;
    }

    public AlertBuilder setView(android.view.View view) {
        params.view = view;
        return this;
    }

    public AlertBuilder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
        params.items = items;
        params.onItemClick = listener;
        return this;
    }

    public AlertBuilder setCancelable(boolean cancelable) {
        params.cancelable = cancelable;
        return this;
    }

    public AlertBuilder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
        return button(0, context.getText(textId), listener);
    }

    public AlertBuilder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
        return button(1, context.getText(textId), listener);
    }

    public AlertBuilder setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
        return button(2, context.getText(textId), listener);
    }

    private AlertBuilder button(int slot, CharSequence text, DialogInterface.OnClickListener listener) {
        buttonTexts[slot] = text;
        buttonListeners[slot] = listener;
        return this;
    }

    public AlertDialog show() {
        AlertDialog dialog = new AlertDialog(context);
        if (params.title != null) dialog.setTitle(params.title);
        if (params.message != null) dialog.setMessage(params.message);
        if (params.items != null) {
            ListView list = new ListView(context);
            list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, params.items));
            list.setOnItemClickListener((parent, view, position, id) -> {
                if (params.onItemClick != null) params.onItemClick.onClick(dialog, position);
                dialog.dismiss();
            });
            dialog.setView(list);
        } else if (params.view != null) {
            dialog.setView(params.view);
        }
        int[] which = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
        for (int i = 0; i < 3; i++) {
            if (buttonTexts[i] != null) dialog.setButton(which[i], buttonTexts[i], buttonListeners[i]);
        }
        dialog.setCancelable(params.cancelable);
        dialog.setOnCancelListener(params.onCancelListener);
        dialog.show();
        return dialog;
    }
}
