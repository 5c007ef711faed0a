/*
 * Shared dialog click handler whose kind picks the action and fixes what target must be: an
 * Activity that opens a web page, a BuildActivity to finish, a File to delete, a
 * FileBrowserActivity that opens the all-files-access settings, an EditText whose text becomes a
 * native console command, a Function0 to invoke, or otherwise a SetupActivity to advance.
 */
package R;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.mw2.recomp.BuildActivity;
import com.mw2.recomp.DriverActivity;
import com.mw2.recomp.FileBrowserActivity;
import com.mw2.recomp.GameActivity;
import com.mw2.recomp.NativeBridge;
import com.mw2.recomp.SetupActivity;

import java.io.File;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class DialogActionListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    /**
     * kind and target must be paired as the switch in onClick expects, since each case casts
     * target unchecked; a mismatch throws ClassCastException when the button is clicked.
     */
    public DialogActionListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Object target = this.target;
        switch (kind) {
            case 0: {
                Activity activity = (Activity) target;
                Intrinsics.checkNotNullParameter(activity, "activity");
                // If starting the viewer throws, for example when no app handles the link, the
                // failure is dropped.
                try {
                    activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://links.example/discord")));
                    break;
                } catch (Exception ignored) {
                }
                break;
            }
            case 1: {
                int flag = BuildActivity.initialFlag;
                ((BuildActivity) target).finish();
                break;
            }
            case 2: {
                int flag = DriverActivity.initialFlag;
                ((File) target).delete();
                break;
            }
            case 3: {
                FileBrowserActivity browser = (FileBrowserActivity) target;
                int flag = FileBrowserActivity.initialFlag;
                // Tries the per-app settings page first and falls back to the general
                // all-files-access page; if both fail nothing is reported.
                try {
                    browser.startActivity(new Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", Uri.parse("package:" + browser.getPackageName())));
                    break;
                } catch (Throwable ignored) {
                    try {
                        browser.startActivity(new Intent("android.settings.MANAGE_ALL_FILES_ACCESS_PERMISSION"));
                    } catch (Throwable ignoredAgain) {
                    }
                }
                break;
            }
            case 4: {
                int flag = GameActivity.initialFlag;
                String command = StringsKt.trim(((EditText) target).getText()).toString();
                // A command that is empty after trimming is never sent to the native side.
                if (command.length() > 0) {
                    NativeBridge.INSTANCE.nativeRunConsoleCommand(command);
                    break;
                }
                break;
            }
            case 5: {
                ((Function0) target).invoke();
                break;
            }
            // Every kind other than 0 through 5 lands here, so target must then be a
            // SetupActivity.
            default: {
                int flag = SetupActivity.initialFlag;
                ((SetupActivity) target).advance();
                break;
            }
        }
    }
}
