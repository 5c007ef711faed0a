/*
 * Delivers the results of background work back to an activity as a Runnable; kind picks the
 * handler and the meaning of the four generic slots. Kind 0 ends an InstallActivity import by
 * applying a cached patch, blocking an unsuitable disc, starting the install, or reporting the
 * error. Kind 1 shows MainActivity's startup notices, a driver offer and a crash diagnosis. Kind 2
 * ends a SettingsActivity voice check, and any other kind ends a SetupActivity patch run. The
 * casts in run assume each slot holds the type its branch expects.
 */
package R;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;

import com.mw2.recomp.InstallActivity;
import com.mw2.recomp.MainActivity;
import com.mw2.recomp.SettingsActivity;
import com.mw2.recomp.SetupActivity;

import java.io.File;
import java.io.Serializable;
import java.util.Locale;
import java.util.Set;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

/** Finishes one of several activity callbacks, chosen by kind. */
public final class UiTask implements Runnable {

    public final int kind;
    public final Object target;
    public final Serializable payload;
    public final Object firstArg;
    public final Object secondArg;

    /**
     * Argument order differs from field order, so callers must put each value in the slot the
     * chosen kind reads.
     */
    public UiTask(Object target, Object firstArg, Serializable payload, Object secondArg, int kind) {
        this.kind = kind;
        this.target = target;
        this.firstArg = firstArg;
        this.payload = payload;
        this.secondArg = secondArg;
    }

    /**
     * Builds a kind 1 task. run reads payload.element as a String, firstArg.element as a
     * DriverNotice and secondArg.element as a CrashDiagnosis, so the holders must carry those types.
     */
    public UiTask(MainActivity a, Ref.ObjectRef driverHandle, Ref.ObjectRef discTitle, Ref.ObjectRef discHandle) {
        this.kind = 1;
        this.target = a;
        this.payload = driverHandle;
        this.firstArg = discTitle;
        this.secondArg = discHandle;
    }

    public final void run() {
        switch (this.kind) {
            case 0: {
                /** Handles the install completion UI updates. */
                InstallActivity a = (InstallActivity)this.target;
                // firstArg is a LongRef whose value becomes importedBytes, and payload an
                // ObjectRef whose String element is the error, null on success.
                Ref.LongRef p = (Ref.LongRef)this.firstArg;
                Ref.ObjectRef holder = (Ref.ObjectRef)this.payload;
                File dest = (File)this.secondArg;
                a.importedBytes = p.element;
                String err = (String)holder.element;
                a.installing = false;
                // Removing progressTicker stops further progress updates before the busy state is
                // cleared.
                a.handler.removeCallbacks(a.progressTicker);
                a.setBusy(false);
                // A null error means success: DiscVerifier starts first, then the disc is routed;
                // a non-null message goes to the error display at the end.
                if(err == null) {
                    DiscVerifier.INSTANCE.start(a);
                    String pkg = a.getPackageName();
                    Intrinsics.checkNotNullExpressionValue(pkg, "getPackageName(...)");
                    // The patch path is taken only when the package name ends in .tu6 and the
                    // copied disc fails isUsableDisc; otherwise the settings checks below decide
                    // whether beginInstall runs.
                    if(StringsKt.endsWith(pkg, ".tu6", false) && !InstallActivity.isUsableDisc(dest)) {
                        a.pendingDisc = dest;
                        File extDir = a.getExternalFilesDir(null);
                        // The cached package is looked for in the external files directory,
                        // falling back to internal storage when getExternalFilesDir returns null.
                        File patchPkg = new File(extDir == null ? a.getFilesDir() : extDir, "tu6.pkg");
                     // Auto-apply cached patch if present.
                        if(patchPkg.exists() && (patchPkg.length() > 100000)) { 
                            a.applyPatch(patchPkg, dest);
                        } else {
                            TextView tv = a.progressText;
                            if (tv == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("progressText");
                                throw null;
                            }
                            // This message uses the same format resource as the error branch
                            // below, filled with a fixed string resource rather than an error
                            // text.
                            tv.setText(a.getString(2131689864, a.getString(2131690220)));
                        }
                    } else {
                        // These checks run only when GameTitle.settingsEnabled is set; otherwise
                        // beginInstall starts at once.
                        if(GameTitle.settingsEnabled) {
                            Integer label = null;
                            // An unusable disc picks one label, and a usable disc whose path
                            // PathMatcher matches against gamePath picks the other. A usable,
                            // non-matching disc leaves label null and falls through to
                            // beginInstall.
                            if(!InstallActivity.isUsableDisc(dest)) {
                                label = 2131689516;
                            } else {
                                String path = dest.getAbsolutePath();
                                Intrinsics.checkNotNullExpressionValue(path, "getAbsolutePath(...)");
                                AppPrefs p3 = a.prefs;
                                if(p3 == null) {
                                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                                    throw null;
                                }
                                if(PathMatcher.matches(path, p3.gamePath())) {
                                    label = 2131689517;
                                }
                            }

                            if(label != null) {
                                TextView tv = a.progressText;
                                if(tv == null) {
                                    Intrinsics.throwUninitializedPropertyAccessException("progressText");
                                    throw null;
                                }
                                else {
                                    tv.setText(a.getString(label.intValue()));
                                    // Clearing the source fields and disabling begin prevents
                                    // starting an install from this source, and the return skips
                                    // beginInstall.
                                    a.sourcePath = "";
                                    a.sourceName = "";
                                    TextView tv2 = a.sourceText;
                                    if(tv2 == null) {
                                        Intrinsics.throwUninitializedPropertyAccessException("sourceText");
                                        throw null;
                                    }
                                    else {
                                        tv2.setText(a.getString(label.intValue()));
                                        View begin = a.begin;
                                        if(begin == null) {
                                            Intrinsics.throwUninitializedPropertyAccessException("begin");
                                            throw null;
                                        }
                                        begin.setEnabled(false);
                                        return;
                                    }
                                }
                            }
                        }
                        a.beginInstall(dest);
                    }
                } else {
                    TextView tv = a.progressText;
                    if(tv == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("progressText");
                        throw null;
                    }
                    // The error text is shown both in progressText and in a dialog, each through
                    // the same format resource.
                    tv.setText(a.getString(2131689864, err));
                    AlertDialog.Builder b = new AlertDialog.Builder(a);
                    b.setTitle(2131689865);
                    b.setMessage(a.getString(2131689864, err));
                    b.setPositiveButton(2131689632, null);
                    b.show();
                }
                return;
            }
            case 1: {
                MainActivity a = (MainActivity)this.target;
                // setDriverAutoStarted(false) runs even when the activity is finishing, ahead of
                // the liveness check.
                a.setDriverAutoStarted(false);
                if(!a.isFinishing() && !a.isDestroyed()) {
                    AppPrefs prefs = a.prefs;
                    if(prefs == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("prefs");
                        throw null;
                    }
                    // A stored driverNotice is shown once: it is blanked in prefs as soon as it is
                    // read as non-empty.
                    String pn = prefs.shared().getString("driverNotice", "");
                    String s = pn == null? "": pn;
                    if(s.length() > 0) {
                        AppPrefs prefs1 = a.prefs;
                        if(prefs1 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("prefs");
                            throw null;
                        }
                        prefs1.setDriverNotice("");
                    }
                    // Up to three messages are joined: the stored notice, payload's String and the
                    // DriverNotice message. Nulls are dropped and blank lines separate the rest,
                    // so with only the notice and payload set the dialog shows two paragraphs. An
                    // empty stored notice becomes null to avoid an empty paragraph.
                    String[] parts = new String[3];
                    parts[0] = (s.length() == 0? null: s);
                    parts[1] = (String)((Ref.ObjectRef)this.payload).element;
                    Ref.ObjectRef noticeHolder = (Ref.ObjectRef)this.firstArg;
                    DriverNotice pd = (DriverNotice)noticeHolder.element;
                    parts[2] = (pd == null? null: pd.message);
                    // A limit of -1 means the joined text is never truncated.
                    String withoutNullValues = CollectionsKt.joinToString(CollectionsKt.filterNotNull(ArraysKt.asList(parts)), "\n\n", "", "", -1, "...", null);
                    if(withoutNullValues.length() > 0) {
                        a.hideProgress();
                        AlertDialog.Builder b2 = new AlertDialog.Builder(a);
                        b2.setTitle(2131689819);
                        b2.setMessage(withoutNullValues);
                        b2.setPositiveButton(2131689632, null);
                        b2.show();
                    }
                    DriverNotice dn = (DriverNotice)noticeHolder.element;
                    DriverInfo dr2 = (dn == null? null: dn.info);
                    if(dr2 != null) {
                        // The driver offer appears only when its id differs from getLaunchArgs;
                        // storing the new id first means a later run with the same id shows no
                        // dialog.
                        String prevId = a.getLaunchArgs();
                        String newId = dr2.id;
                        if(!newId.equals(prevId)) {
                            a.setLaunchArgs(newId);
                            AlertDialog.Builder b3 = new AlertDialog.Builder(a);
                            b3.setTitle(2131689729);
                            // Bytes are converted to MiB with one decimal in the US locale, so
                            // 5242880 bytes shows as 5.0 and 1572864 as 1.5.
                            double mb = (double)dr2.sizeBytes / (double)1048576;
                            b3.setMessage(a.getString(2131689727, dr2.name, String.format(Locale.US, "%.1f", mb)));
                            b3.setNegativeButton(2131689728, null);
                            b3.setPositiveButton(2131689730, new MainClickListener(a, 6));
                            b3.show();
                        }
                    }
                    CrashDiagnosis dn2 = (CrashDiagnosis)((Ref.ObjectRef)this.secondArg).element;
                    if(dn2 != null) {
                        // The crash dialog is skipped while the tracked active dialog is showing,
                        // so it does not stack over it.
                        Dialog pd2 = a.getActiveDialog();
                        boolean dialogVisible = (pd2 != null && pd2.isShowing());
                        if(!dialogVisible) {
                            // A null title falls back to id. The message field serves as the
                            // version; when it is present the three-argument text and a positive
                            // button are added.
                            String name = dn2.title != null ? dn2.title : dn2.id;
                            String version = dn2.message;
                            String reason = dn2.why;
                            boolean hasVersion = (version != null);
                            AlertDialog.Builder b4 = new AlertDialog.Builder(a);
                            b4.setTitle(2131689751);
                            b4.setCancelable(false);
                            b4.setNeutralButton(2131690248, null);
                            b4.setNegativeButton(2131689747, new DriverRescueClickListener(a, dn2, 0));
                            if(hasVersion) {
                                b4.setMessage(a.getString(2131689748, name, reason, version));
                                b4.setPositiveButton(2131689752, new DriverRescueClickListener(a, dn2, 1));
                            } else {
                                b4.setMessage(a.getString(2131689750, name, reason));
                            }

                            // The shown dialog is stored as the active dialog, which makes the
                            // visibility check above hold back further crash dialogs.
                            a.setActiveDialog(b4.show());
                            // Setting the listener on the button after show replaces the builder's
                            // handling, so pressing neutral runs MainMenuClickListener without the
                            // dialog dismissing itself.
                            a.getActiveDialog().getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new MainMenuClickListener(a, 13));
                        }
                    }
                }
                return;
            }
            case 2: {
                ((Dialog)this.target).dismiss();
                SettingsActivity me = (SettingsActivity)this.firstArg;
                if(me.isFinishing()) {
                    return;
                }
                String cached;
                // A non-null payload is a ready result shown as is; otherwise the installed value
                // in secondArg is checked against gamePath and the stored voiceLanguage.
                if((cached = (String) payload) != null) {
                    me.showVoiceResult(cached);
                } else {
                    String installed = (String) this.secondArg;
                    AppPrefs prefs = me.prefs;
                    if(prefs == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("prefs");
                        throw null;
                    }
                    String pref = prefs.gamePath();
                    AppPrefs prefs1 = me.prefs;
                    if(prefs1 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("prefs");
                        throw null;
                    }
                    String stored = prefs1.shared().getString("voiceLanguage", "");
                    stored = stored != null ? stored : "";
                    boolean match;
                    match = VoiceLanguageHelper.matches(installed, pref, stored);
                    // A match shows a fixed success string through showVoiceResult; a mismatch
                    // shows a dialog instead and leaves the earlier result untouched.
                    if(match) {
                        me.showVoiceResult(me.getString(2131690260));
                    } else {
                        AlertDialog.Builder b = new AlertDialog.Builder(me);
                        b.setTitle(2131690252);
                        b.setMessage(2131690254);
                        b.setPositiveButton(2131689632, null);
                        b.show();
                    }
                }
                return;
            }
            default: {
                /** Patching finished: refreshes the screen and reports any failure. */
                SetupActivity a = (SetupActivity)this.target;
                String dest = (String)this.firstArg;
                Ref.ObjectRef err = (Ref.ObjectRef)this.payload;
                Set skipped = (Set)this.secondArg;
                // The job state is reset and the screen updated before any dialog, so the status
                // reflects the finished run even when no dialog appears.
                a.patchRunning = false;
                a.patchResult = dest;
                a.patchJob = null;
                a.updateStatus();
                a.updateButtons();
                // DiscVerifier starts only when both the result path and the error are null; a
                // non-null dest or a failure skips it.
                if(dest == null && err.element == null) {
                    DiscVerifier.INSTANCE.start(a);
                }
                PatchFailure failure = (PatchFailure)err.element;
                if(failure != null) {
                    if(!a.isFinishing() && !a.isDestroyed()) {
                        AlertDialog.Builder b = new AlertDialog.Builder(a);
                        b.setTitle(2131689672);
                        b.setMessage(ErrorTextFormatter.format(a, failure));
                        // The positive button goes to DialogActionListener mode 6, while the
                        // negative one passes the failure and the skipped set to
                        // DialogConfirmAction mode 3.
                        b.setPositiveButton(2131690116, new DialogActionListener(6, a));
                        b.setNegativeButton(2131689673, new DialogConfirmAction(a, failure, skipped, 3));
                        b.show();
                    }
                }
            }
        }
    }
}
