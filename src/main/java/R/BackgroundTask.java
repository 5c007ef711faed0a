/*
 * Runs one of five jobs chosen by kind and hands any UI work back to the activity through
 * runOnUiThread. The jobs are: build a diagnostic report, scan for disc images, compare the stored
 * image files and show an update report, build the log text, or show the performance opt-in
 * dialog. Failures in the report, index and log steps are caught, so the job still finishes, with
 * null or empty data where the step failed. Each case reads the activity's prefs itself and does
 * not keep them between calls.
 */
package R;

import com.mw2.recomp.MainActivity;
import com.mw2.recomp.NativeBridge;

import java.nio.channels.FileChannel;
import java.text.NumberFormat;
import java.util.ArrayList;

import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.text.StringsKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import scan.DiscScanResult;
import util.Dispatch;

/**
 * The kind given at construction picks the branch of invoke. MainClickListener passes 4, which
 * falls to the default branch.
 */
public final class BackgroundTask implements Function0 {

    public final int kind;
    public final MainActivity activity;

    public BackgroundTask(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        MainActivity mainActivity = this.activity;
        switch (this.kind) {
            // If prefs are missing or formatting throws, the throwable is swallowed, and Dispatch
            // kind 8 still runs with a null diag.
            case 0: {
                int initialFlag = MainActivity.initialFlag;
                Object diag = null;
                try {
                    AppPrefs prefs = mainActivity.prefs;
                    if (prefs == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("prefs");
                        throw null;
                    }
                    diag = ErrorTextFormatter.formatReport(mainActivity, prefs, true);
                } catch (Throwable th) {
                }
                mainActivity.runOnUiThread(new Dispatch(mainActivity, 8, diag));
                return Unit.INSTANCE;
            }
            case 1: {
                int initialFlag = MainActivity.initialFlag;
                byte[] magic = XboxDiscImage.MAGIC;
                DiscScanResult state = ErrorTextFormatter.findDiscImages(mainActivity);
                // The scan result is posted as it is, whatever it holds. This branch catches
                // nothing, so a throwing scan propagates out of invoke.
                mainActivity.runOnUiThread(new Dispatch(mainActivity, 7, state));
                return Unit.INSTANCE;
            }
            case 2: {
                int initialFlag = MainActivity.initialFlag;
                Integer indexValue = null;
                try {
                    AppPrefs prefs2 = mainActivity.prefs;
                    if (prefs2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("prefs");
                        throw null;
                    }
                    // When selectIndex throws or returns null, the branch ends with no dialog
                    // shown.
                    indexValue = ErrorTextFormatter.selectIndex(mainActivity, prefs2);
                } catch (Throwable th2) {
                }
                if (indexValue != null) {
                    int index = indexValue.intValue();
                    AppPrefs prefs = mainActivity.prefs;
                    if (prefs == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("prefs");
                        throw null;
                    }
                    // Both image paths are checked, and empty strings are dropped. For example,
                    // gameImage "a.iso" with installImage "" yields one entry.
                    Iterable hashes = CollectionsKt.listOf(new String[]{prefs.gameImage(), prefs.installImage()});
                    ArrayList nonEmpty = new ArrayList<>();
                    for (Object element : hashes) {
                        String hash = (String) element;
                        if (hash.length() > 0) {
                            nonEmpty.add(element);
                        }
                    }
                    ArrayList<UpdateFile> files = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(nonEmpty, 10));
                    for (String path : (ArrayList<String>) nonEmpty) {
                        long size;
                        // size stays -1 when the file cannot be opened or measured
                        try {
                            byte[] magic = XboxDiscImage.MAGIC;
                            // openChannel is only called with non-empty paths. A failure to open
                            // or measure the file lands in the outer catch and gives size -1.
                            FileChannel channel = ErrorTextFormatter.openChannel(mainActivity, path);
                            try {
                                size = channel.size();
                            } catch (Throwable th3) {
                                // The channel is closed before the throwable is rethrown. The
                                // outer catch then turns it into size -1.
                                CloseableKt.closeFinally(channel, th3);
                                throw th3;
                            }
                            CloseableKt.closeFinally(channel, null);
                        } catch (Throwable th4) {
                            size = -1L;
                        }
                        byte[] magicRef = XboxDiscImage.MAGIC;
                        String fullName = ErrorTextFormatter.displayName(mainActivity, path);
                        // Keeps the part after the last slash, or the whole name when there is
                        // none. For example, "dir/game.iso" gives "game.iso", and "game.iso" stays
                        // "game.iso".
                        String fileName = StringsKt.substringAfterLast(fullName, '/', fullName);
                        DiscMatch status;
                        // An unmeasured file gets no status, so it can never count as SAME.
                        if (size < 0) {
                            status = null;
                        } else {
                            DiscVerifier verifier = DiscVerifier.INSTANCE;
                            status = DiscVerifier.lookupStoredHash(prefs, path, size);
                        }
                        files.add(new UpdateFile(fileName, size, status));
                    }
                    // Falls back to a fixed string resource when no message exists for the current
                    // id.
                    String versionName = SetupState.currentMessage(mainActivity);
                    if (versionName == null) {
                        versionName = mainActivity.getString(2131689816);
                        Intrinsics.checkNotNullExpressionValue(versionName, "getString(...)");
                    }
                    // An empty list starts as false, so zero files give the detailed report. For
                    // example, statuses [SAME, null] also give false.
                    boolean allSame = !files.isEmpty();
                    for (UpdateFile file : files) {
                        if (file.status != DiscMatch.SAME) {
                            allSame = false;
                            break;
                        }
                    }
                    String changed;
                    if (allSame) {
                        String message2 = mainActivity.getString(2131689662, versionName);
                        Intrinsics.checkNotNullExpressionValue(message2, "getString(...)");
                        changed = message2;
                    } else {
                        // The integer formatter groups digits by the default locale. For example,
                        // 7340032 becomes "7,340,032" in a US locale.
                        NumberFormat nf = NumberFormat.getIntegerInstance();
                        GameTitle.Companion.getClass();
                        // The installed build number is added only when findBuild returns an
                        // entry.
                        DiscEntry build = ErrorTextFormatter.findBuild(mainActivity, GameTitle.currentId, false);
                        Long installedBuild = null;
                        if (build != null) {
                            installedBuild = build.version;
                        }
                        StringBuilder report = new StringBuilder();
                        report.append(mainActivity.getString(2131689661, versionName));
                        if (installedBuild != null) {
                            report.append(' ');
                            report.append(mainActivity.getString(2131689660,
                                    nf.format(installedBuild.longValue())));
                        }
                        // Files with size -1 are left out of the text. A DIFFERS status adds one
                        // more sentence after that file's line.
                        for (UpdateFile file : files) {
                            if (file.size >= 0) {
                                report.append("\n\n");
                                String formatted = nf.format(file.size);
                                report.append(mainActivity.getString(2131689664,
                                        new Object[]{file.name, formatted}));
                                if (file.status == DiscMatch.DIFFERS) {
                                    report.append(' ');
                                    report.append(mainActivity.getString(2131689659));
                                }
                            }
                        }
                        String message = report.toString();
                        Intrinsics.checkNotNullExpressionValue(message, "toString(...)");
                        changed = message;
                    }
                    // The dialog gets the selected index, the text, and the full file list,
                    // including unmeasured files.
                    UpdateReportDialog onApplied = new UpdateReportDialog(mainActivity, index, changed, files);
                    mainActivity.runOnUiThread(onApplied);
                }
                return Unit.INSTANCE;
            }
            case 3: {
                int initialFlag = MainActivity.initialFlag;
                String tail = "";
                if (mainActivity.getLauncherReady()) {
                    try {
                        tail = NativeBridge.INSTANCE.nativeLogTail();
                    } catch (Throwable th9) {
                    }
                }
                // Unlike the other cases, this one returns the built log text instead of Unit.
                return LogBuilder.buildLog(mainActivity, tail);
            }
            default: {
                // Kind 4 and any other unlisted kind end up here.
                PerfReporter.INSTANCE.showOptInDialog(mainActivity);
                return Unit.INSTANCE;
            }
        }
    }
}
