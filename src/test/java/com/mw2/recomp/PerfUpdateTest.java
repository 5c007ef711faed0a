/*
 * Tests opt-in performance reporting and app updates by starting MainActivity under Robolectric
 * with files placed in the app's perf folder and in the `data` folder that the test server serves.
 * The tests then wait on the named background jobs "perf-reports" and "update-check" before
 * checking results. The helpers read the "perf" preferences and files under filesDir/perf, and
 * answer() clicks through the two dialogs shown at start. Queue lines are "day number, tab, JSON".
 * Posted lines land in data/perf/reports.jsonl, while sent.txt keeps a dated log of what went out.
 * Update tests place an APK under data/updates and follow it through the permission screen,
 * DownloadManager and the installer intent.
 */
package com.mw2.recomp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import R.PerfReporter;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.provider.Settings;
import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;

/** Performance reports and app updates, from the main screen's start against the stand-in server. */
public class PerfUpdateTest extends LauncherTest {
    private final long today = System.currentTimeMillis() / 86400000L;

    /**
     * Mode 0 is MODE_PRIVATE. "choice" reads -1 while unanswered, 2 after declining and 1 after
     * accepting, as the opt-in test shows.
     */
    static SharedPreferences perf() { return app().getSharedPreferences("perf", 0); }
    static File perf(String name) { return new File(app().getFilesDir(), "perf/" + name); }
    /**
     * A missing file reads as "", so a deleted queue and an emptied queue compare the same.
     */
    static String read(File f) throws Exception { return f.exists() ? Files.readString(f.toPath()) : ""; }

    List<String> reports() throws Exception {
        // The server side's record of received reports, one JSON body per line. An empty list
        // means nothing was posted.
        File f = new File(data, "perf/reports.jsonl");
        return f.exists() ? Files.readAllLines(f.toPath()) : List.of();
    }

    /** Starts the main screen, answers the opt-in question with that button; returns the stored choice. */
    static int answer(int button) throws Exception {
        start();
        // The start-info dialog comes first and must be dismissed before the opt-in question is
        // shown.
        shown(s(R.string.diag_start_info_title)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shown(s(R.string.perf_optin_title)).getButton(button).performClick();
        // Lets the click's handling finish (storing the choice or deleting queue files) before the
        // preference is read.
        idleMainLooper();
        return perf().getInt("choice", -1);
    }

    @Test
    public void onceTheGameWasPlayedTheOptInAsksAndStoresTheAnswer() throws Exception {
        // The "played" marker is what makes the opt-in question appear; the end of this test
        // deletes it and no question is shown.
        put(perf("played"), 0);
        put(perf("queue.txt"), 3);
        put(perf("current.txt"), 3);
        // The neutral button stores nothing and keeps the queue, so the question can come back on
        // a later start.
        assertEquals(-1, answer(DialogInterface.BUTTON_NEUTRAL));
        assertTrue(perf("queue.txt").exists());
        assertEquals(2, answer(DialogInterface.BUTTON_NEGATIVE));
        assertFalse(perf("queue.txt").exists() || perf("current.txt").exists());
        // Removing the stored choice makes the next start ask again.
        perf().edit().remove("choice").commit();
        assertEquals(1, answer(DialogInterface.BUTTON_POSITIVE));
        // Unanswered but never played: no question.
        perf().edit().remove("choice").commit();
        perf("played").delete();
        start();
        // Waits for the reporter job, so the missing dialog is not just a question that has not
        // appeared yet.
        await("perf-reports");
        assertFalse(dialog().isShowing());
    }

    @Test
    public void theQueueIsPostedInOrderAndOldOrRejectedLinesDropped() throws Exception {
        perf().edit().putInt("choice", 1).commit();
        put(perf("queue.txt"), 0);
        // Of these four lines, the 30-day-old line and the "not json" line are dropped, and the
        // other two are posted in file order.
        Files.writeString(perf("queue.txt").toPath(), (today - 30) + "\t{\"n\":0}\n" + (today - 29) + "\t{\"n\":1}\n"
                + today + "\tnot json\n" + today + "\t{\"n\":2}");
        List<String> sent = new ArrayList<>();
        // 49 earlier entries; adding the two new ones gives 51, one over the 50 that sent.txt
        // keeps.
        for (int i = 0; i < 49; i++) sent.add("2020-01-01\t{\"old\":" + i + "}");
        Files.writeString(perf("sent.txt").toPath(), String.join("\n", sent));
        start();
        await("perf-reports");
        assertEquals(List.of("{\"n\":1}", "{\"n\":2}"), reports());
        sent = Files.readAllLines(perf("sent.txt").toPath());
        String date = LocalDate.now(ZoneOffset.UTC).toString();
        assertEquals(50, sent.size());
        // The oldest entry ("old":0) is trimmed, so "old":1 moves to the front.
        assertEquals("2020-01-01\t{\"old\":1}", sent.get(0));
        // New sent entries carry the UTC calendar date rather than the day number from the queue.
        assertEquals(List.of(date + "\t{\"n\":1}", date + "\t{\"n\":2}"), sent.subList(48, 50));
        // The install id is one per UTC month.
        String id = PerfReporter.INSTANCE.installId(app(), Instant.parse("2025-01-01T00:00:00Z").toEpochMilli());
        // 32 lowercase hex characters. The first and last second of one UTC month give the same
        // id, and the first second of the next month gives a new one.
        assertTrue(id.matches("[0-9a-f]{32}"));
        assertEquals(id, PerfReporter.INSTANCE.installId(app(), Instant.parse("2025-01-31T23:59:59Z").toEpochMilli()));
        assertNotEquals(id, PerfReporter.INSTANCE.installId(app(), Instant.parse("2025-02-01T00:00:00Z").toEpochMilli()));
    }

    @Test
    public void aTransientFailureKeepsTheQueueAndHealthIsCheckedOnceADay() throws Exception {
        long now = System.currentTimeMillis();
        // A fresh passing health check, so this start posts without checking again.
        perf().edit().putInt("choice", 1).putLong("healthAt", now).putBoolean("health", true).commit();
        String queue = today + "\t{\"n\":1}\n" + today + "\t{\"n\":2}";
        put(perf("queue.txt"), 0);
        Files.writeString(perf("queue.txt").toPath(), queue);
        // While this file exists under the server's perf folder, posting fails and the queue must
        // stay byte for byte.
        File maintenance = put(new File(data, "perf/maintenance"), 0);
        ActivityController<MainActivity> c = start();
        await("perf-reports");
        assertEquals(queue, read(perf("queue.txt")));
        maintenance.delete();
        // A fresh failing verdict is reused even though the server is back, so nothing is posted.
        perf().edit().putLong("healthAt", now).putBoolean("health", false).commit();
        // Pausing and resuming runs the reporter again.
        c.pause().resume();
        await("perf-reports");
        assertEquals(List.of(), reports());
        // One millisecond past a day makes the stored verdict stale. The new check passes, so the
        // queue is posted and emptied.
        perf().edit().putLong("healthAt", now - 86400001L).commit();
        c.pause().resume();
        await("perf-reports");
        assertEquals(List.of("{\"n\":1}", "{\"n\":2}"), reports());
        assertEquals("", read(perf("queue.txt")));
    }

    @Test
    public void aNewerVersionDownloadsAfterTheInstallPermissionAndGoesToTheInstaller() throws Exception {
        // The offer shows "2.0" from the file name against the running "0.1.2".
        put(new File(data, "updates/2.0_2.apk"), 100);
        ActivityController<MainActivity> c = start();
        MainActivity main = c.get();
        AlertDialog offer = shown(s(R.string.update_available));
        assertEquals(main.getString(R.string.update_available_text, "2.0", "0.1.2"), shadowOf(offer).getMessage().toString());
        // Accepting stores the URL as pending and, because installs from this app are not yet
        // allowed, opens the unknown-sources screen for this package.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleMainLooper();
        String url = server.baseUrl() + "/updates/2.0_2.apk";
        assertEquals(url, main.getPendingUpdateUrl());
        assertEquals("package:com.mw2.recomp", started(main, Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).getDataString());
        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(true);
        // After the permission is granted, resuming starts exactly one download of the pending
        // URL.
        c.pause().resume();
        ShadowDownloadManager downloads = shadowOf(app().getSystemService(DownloadManager.class));
        assertEquals(1, downloads.getRequestCount());
        DownloadManager.Request request = downloads.getRequest(main.getDownloadId());
        assertEquals(url, shadowOf(request).getUri().toString());
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The completion broadcast must carry the same download id for the activity to act on it.
        main.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, main.getDownloadId()));
        idleMainLooper();
        Intent install = started(main, Intent.ACTION_VIEW);
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getDataString().endsWith("/" + main.getDownloadId()));
        // Once the update is installed, its downloaded APK goes.
        File apk = put(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "mw2-update.apk"), 100);
        app().sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app().getPackageName()));
        idleMainLooper();
        await(() -> !apk.exists());
    }

    /** The next activity the screen started with that action, skipping others. */
    static Intent started(MainActivity main, String action) {
        // Each non-matching intent is consumed, so later calls never see it again. If nothing
        // matches, the helper throws.
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) if (action.equals(i.getAction())) return i;
        throw new AssertionError("not started: " + action);
    }

    @Test
    public void theSameVersionIsReportedOnlyWhenAskedAndTheTitleUpdateButtonFollowsTheBuild() throws Exception {
        // The same version as the running build.
        put(new File(data, "updates/0.1.2_1.apk"), 100);
        MainActivity main = start().get();
        await("update-check");
        // The automatic check stays silent when already up to date.
        assertNull(dialog());
        main.updatesButton.performClick();
        // An explicit check reports "up to date" in a dialog.
        shown(s(R.string.up_to_date));
        new File(data, "updates/0.1.2_1.apk").delete();
        main.updatesButton.performClick();
        // With the file gone the check fails, and the failure is shown in the detail panel rather
        // than in a dialog.
        await("update-check");
        assertEquals(main.getString(R.string.update_title), main.detailTitle.getText().toString());
        assertEquals(main.getString(R.string.update_failed), main.detailText.getText().toString());
        // This button shows its "get" text and opens a page whose URL ends in /releases.
        main.tu6Button.performClick();
        assertEquals(main.getString(R.string.tu6_get), main.tu6Button.getText().toString());
        assertEquals(main.getString(R.string.tu6_get_text), main.detailText.getText().toString());
        assertTrue(started(main, Intent.ACTION_VIEW).getDataString().endsWith("/releases"));
    }
}
