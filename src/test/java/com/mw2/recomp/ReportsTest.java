/*
 * Tests the log digest, the full log, the bug report and the crash offer by writing game.log,
 * launcher.log and last-crash-*.txt into filesDir, launching MainActivity and reading the dialog
 * text. Dialog text is taken from the first child of the dialog's ScrollView, and sharing is
 * checked through an ACTION_CHOOSER that wraps ACTION_SEND. Crash records are produced by throwing
 * on a named thread, which results in last-crash-launcher.txt or, once GameActivity is running,
 * last-crash-game.txt. ShadowDialog.reset() clears the shown-dialog list between launches, so
 * crashDialog() sees only the newest launch.
 */
package com.mw2.recomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import R.AppLog;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ApplicationExitInfo;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ScrollView;
import android.widget.TextView;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;
import org.robolectric.shadows.ShadowDialog;

/** Log report, crash dialog and sending them, on logs and crash records written here. */
public class ReportsTest extends LauncherTest {
    private final File dir = app().getFilesDir();

    private void write(String name, String text) throws Exception {
        // Written as UTF-8 so that escape characters and symbols reach the parser unchanged.
        Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String text(Dialog dialog) {
        // Expects the dialog's custom view to be a ScrollView whose first child is a TextView; any
        // other layout fails with a ClassCastException.
        return ((TextView) ((ScrollView) shadowOf((AlertDialog) dialog).getView()).getChildAt(0)).getText().toString();
    }

    private static String logReport(MainActivity a) {
        // In these tests this button opens the log digest.
        press(a.findViewById(R.id.cod2_view_maps_button));
        return text(dialog());
    }

    /** Clicks the dialog button and returns what it handed to the share sheet. */
    private static Intent share(MainActivity a, AlertDialog d, int which) {
        opened(a);
        press(d.getButton(which));
        // The next started activity must be the chooser, with the send intent nested in
        // EXTRA_INTENT.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    @Test
    public void logReportDigestsTheLatestRunThenFullLogAndShare() throws Exception {
        // Lines before the "new run" marker are left out of the digest. The ANSI colour codes and
        // the tab in the E/net line come out as "connect failed". The two texture lines, which
        // differ only in their address, merge into "×2", and three identical ticks merge into
        // "×3". The F/libc line and the backtrace line after it form the Crash section.
        write("game.log", "E/old: error before this run\n===== new run 2026-05-01 =====\nI/game: renderer ready\n"
                + "W/gfx: texture 0x7f3a21c0 missing\nW/gfx: texture 0x7f3a21d8 missing\nE/net: \u001b[31mconnect\tfailed\u001b[0m\n"
                + "I/game: tick\nI/game: tick\nI/game: tick\nF/libc: Fatal signal 11 (SIGSEGV), fault addr 0x0\n#00 pc 0x1234 libmw2.so\n");
        // An exit record for the ":game" process with REASON_CRASH becomes the "game: crashed
        // (null pointer)" header line.
        shadowOf(app().getSystemService(ActivityManager.class)).addApplicationExitInfo(
                ApplicationExitInfoBuilder.newBuilder().setProcessName("com.mw2.recomp:game").setReason(ApplicationExitInfo.REASON_CRASH).setDescription("null pointer").build());
        MainActivity a = launch();
        String report = logReport(a);
        // One error and two warnings: the F/libc line goes to Crash and is not counted among the
        // errors.
        String expected = "MW2 Recomp \u00b7 build 679ea3d\nstand-in renderer \u00b7 system\ngame: crashed (null pointer)\n\n"
                + "Crash:\nF/libc: Fatal signal 11 (SIGSEGV), fault addr 0x0\n#00 pc 0x1234 libmw2.so\n\n"
                + "1 errors, 2 warnings\nW/gfx: texture 0x7f3a21c0 missing  \u00d72\nE/net: connect failed\n\n"
                + "Last log lines:\n2026-05-01 =====\nI/game: renderer ready\nW/gfx: texture 0x7f3a21c0 missing  \u00d72\n"
                + "E/net: connect failed\nI/game: tick  \u00d73\n\nInclude this report when asking for help.";
        assertEquals(expected, report);

        AlertDialog digest = dialog();
        // From the digest, the negative button opens the full log. It keeps the older-run line and
        // adds renderer and session sections.
        press(DialogInterface.BUTTON_NEGATIVE);
        String full = text(dialog());
        assertTrue(full, full.startsWith("MW2 Recomp "));
        assertTrue(full, full.contains("renderer: stand-in renderer \u00b7 system\n"));
        assertTrue(full, full.contains("===== game.log =====\nE/old: error before this run\n"));
        assertTrue(full, full.contains("===== session =====\n") && full.contains("driver: system"));

        // The digest dialog is still held here; its neutral button shares the full log text, not
        // the digest.
        Intent send = share(a, digest, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(full, send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("MW2 Recomp "));
    }

    private static AlertDialog crashDialog() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Finds the offer by title among all shown dialogs, or returns null when there is
            // none.
            if ("The game crashed last time".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) return (AlertDialog) d;
        }
        return null;
    }

    @Test
    public void launcherCrashIsRecordedOfferedSharedAndForgotten() throws Exception {
        launch();
        assertEquals(null, crashDialog());
        // A record over 5000 characters: the dialog shows only its first 4000, while sharing sends
        // the whole record.
        Thread t = new Thread(() -> { throw new IllegalStateException("render thread lost " + "x".repeat(5000)); }, "crasher");
        t.start();
        // Joining makes sure the record file is written before it is read.
        t.join();
        String record = new String(Files.readAllBytes(new File(dir, "last-crash-launcher.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(record.startsWith("FATAL EXCEPTION: crasher\njava.lang.IllegalStateException: render thread lost"));

        MainActivity a = launch();
        AlertDialog offer = crashDialog();
        assertEquals(record.substring(0, 4000), shadowOf(offer).getMessage().toString());
        assertEquals(record, share(a, offer, DialogInterface.BUTTON_NEUTRAL).getStringExtra(Intent.EXTRA_TEXT));
        // Accepting deletes the record, so the next launch shows no offer.
        press(offer.getButton(DialogInterface.BUTTON_POSITIVE));
        assertFalse(new File(dir, "last-crash-launcher.txt").exists());
        ShadowDialog.reset();
        launch();
        assertEquals(null, crashDialog());
        // The game's process records its crashes too; the newest record is offered and forgotten.
        write("last-crash-launcher.txt", "older\n");
        ready();
        a = launch();
        press(a.play);
        // Starting GameActivity from the play intent makes the next crash land in
        // last-crash-game.txt.
        Robolectric.buildActivity(GameActivity.class, shadowOf(a).getNextStartedActivity()).setup();
        t = new Thread(() -> { throw new IllegalStateException("game lost"); }, "game-crasher");
        t.start();
        t.join();
        record = new String(Files.readAllBytes(new File(dir, "last-crash-game.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(record.startsWith("FATAL EXCEPTION: game-crasher\njava.lang.IllegalStateException: game lost"));
        ShadowDialog.reset();
        launch();
        offer = crashDialog();
        assertEquals(record, shadowOf(offer).getMessage().toString());
        press(offer.getButton(DialogInterface.BUTTON_POSITIVE));
        assertFalse(new File(dir, "last-crash-game.txt").exists());
        assertTrue(new File(dir, "last-crash-launcher.txt").exists());
    }

    @Test
    public void bugReportSharesTheFullLog() throws Exception {
        write("game.log", "I/game: before the bug\n");
        write("last-crash-game.txt", "signal 6 (SIGABRT)\n");
        MainActivity a = launch();
        // This button opens the bug-report dialog. Its negative button shares the full log, with
        // the crash record section placed before game.log and no launcher.log section.
        press(a.findViewById(R.id.cod2_story_tools_button));
        AlertDialog bug = dialog();
        assertEquals("Report a bug", shadowOf(bug).getTitle().toString());
        String text = share(a, bug, DialogInterface.BUTTON_NEGATIVE).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("\n===== last-crash-game.txt =====\nsignal 6 (SIGABRT)\n\n===== game.log =====\nI/game: before the bug\n"));
        assertTrue(text, text.contains("===== session =====\n") && text.contains("driver: system"));
        assertFalse(text, text.contains("launcher.log"));
    }

    @Test
    public void digestRules() throws Exception {
        MainActivity a = launch();
        // A blank game.log falls back to launcher.log; only the 20 latest distinct messages are listed.
        write("game.log", "\n");
        new File(dir, "launcher.log").delete();
        for (int i = 0; i < 23; i++) AppLog.write(a, "W/snd: voice " + i + " lost");
        String report = logReport(a);
        // All 23 warnings are counted, but only the newest 20 distinct ones (voice 3 to voice 22)
        // are listed, followed by "…and 3 more".
        assertTrue(report, report.contains("0 errors, 23 warnings\nW/snd: voice 3 lost\n"));
        assertTrue(report, report.contains("W/snd: voice 22 lost\n\u2026and 3 more\n"));
        assertFalse(report, report.contains("voice 2 lost") || report.contains("Crash:"));

        // A crash file wins over the log's marker lines, the game's over the launcher's; marker lines are not counted.
        write("game.log", "E/gl: lost 0x10\nFATAL EXCEPTION: main\nE/gl: after\n");
        write("last-crash-launcher.txt", "launcher record\n");
        write("last-crash-game.txt", "game record\n");
        report = logReport(a);
        assertTrue(report, report.contains("\nCrash:\ngame record\n\n1 errors, 0 warnings\nE/gl: lost 0x10\n"));
        assertFalse(report, report.contains("launcher record") || report.contains("FATAL"));
        assertTrue(new File(dir, "last-crash-game.txt").delete() && new File(dir, "last-crash-launcher.txt").delete());

        // Empty logs: the native session's lines are shown.
        write("game.log", "");
        write("launcher.log", "");
        report = logReport(a);
        // With both logs empty, the last-lines section falls back to the native session's lines,
        // such as "driver: system".
        assertTrue(report, report.contains("No errors or warnings.\n\nLast log lines:\n") && report.contains("driver: system"));

        // The full log holds only the tail of a long game.log.
        write("game.log", "HEAD\n" + "y".repeat(70000) + "\nTAIL\n");
        logReport(a);
        press(DialogInterface.BUTTON_NEGATIVE);
        String full = text(dialog());
        assertTrue(full.contains("TAIL") && !full.contains("HEAD"));
    }
}
