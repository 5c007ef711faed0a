/*
 * Drives the game build under Robolectric, from the build screen through GameBuildService to the
 * dialog that reports how the build ended. game() sets up the tools folder from stubs/toolchain,
 * writes a builds.json with two titles, and places the executables. start() clicks the screen's
 * start button and creates the service from the intent that the click queued. until() then steps
 * the main looper and records the build notification until a condition holds. Tests judge the
 * outcome by the final dialog message, the files under files/build, the game-build preferences and
 * launcher.log, and they poll the static BuildState.progress to catch the compile stage.
 */
package com.mw2.recomp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import R.*;
import android.app.*;
import android.content.Intent;
import android.os.BatteryManager;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import org.junit.Test;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.*;

public class BuildTest extends LauncherTest {
    private final Application app = app();
    /**
     * Each sampled build notification as "title|text|progress", appended by until() once per step,
     * so a test can check what progress was shown during a run.
     */
    private final List<String> notified = new ArrayList<>();
    /**
     * Set by start() or directly by a test; ended() reads it, so it must be assigned before
     * until(this::ended) runs.
     */
    private ServiceController<GameBuildService> service;

    /** The stand-in toolchain as the README installs it, the titles' executables and records accepting [accepted]. */
    private void game(byte[] exe, byte[] accepted) throws Exception {
        // Files.walk yields each directory before its contents, so Files.copy creates each
        // directory (empty) before the files in it are copied; targets that already exist are
        // skipped, which lets game() run several times in one test.
        Path from = Paths.get("stubs/toolchain"), to = BuildState.toolsDir(app).toPath();
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path t = to.resolve(from.relativize(p).toString());
                if (Files.notExists(t)) Files.copy(p, t, StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
        // The accepted hash is SHA-256 of the accepted bytes in 64 lowercase hex digits, with
        // leading zeros kept by %064x; game(exe, exe) makes the executables match it, and any
        // other bytes make them mismatch.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(accepted);
        // The first %s is the library, the second the executable suffix, and %1$s repeats the
        // first argument as the folder; ("mp", "_mp") gives library mp, default_mp.xex and folder
        // mp.
        String record = "{\"library\":\"%s\",\"executable\":\"default%s.xex\",\"sha256\":[\"" + String.format("%064x", new java.math.BigInteger(1, hash))
                + "\"],\"versions\":[7],\"folder\":\"%1$s\",\"fromUpdate\":false,\"discSha256\":[],\"toml\":\"mp.toml\",\"tables\":\"tables.txt\","
                + "\"tree\":\"\",\"defines\":[\"MP\"],\"expectedAbi\":\"1\",\"earlierAbis\":[]}";
        // Both records share the hash, version 7, mp.toml, tables.txt and the MP define; only the
        // library, executable and folder differ.
        Files.write(to.resolve("builds.json"), ("[" + String.format(record, "mp", "_mp") + "," + String.format(record, "sp", "") + "]").getBytes());
        File dir = new File(app.getFilesDir(), "game");
        dir.mkdirs();
        Files.write(new File(dir, "default_mp.xex").toPath(), exe);
        // The single-player executable gets the same bytes as the multiplayer one, so one accepted
        // hash covers both titles.
        Files.write(new File(dir, "default.xex").toPath(), exe);
        new AppPrefs(app).setGamePath(dir.getPath());
    }

    private static byte[] exe(int size) {
        byte[] b = new byte[size];
        // Seeding with the size makes the bytes repeatable: equal sizes give equal bytes in every
        // run.
        new Random(size).nextBytes(b);
        return b;
    }

    /** The screen's start button, then the service it asks for, as the system starts it. */
    private void start(BuildActivity screen) {
        screen.start.performClick();
        // The click only queues the service start on the shadow application; the queued intent is
        // passed to buildService so the service sees what the screen sent, then startCommand runs
        // with flags 0 and start id 1.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(GameBuildService.class.getName(), intent.getComponent().getClassName());
        service = Robolectric.buildService(GameBuildService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Polls at most 1200 times, and each step moves the main looper's clock on by one second and
     * sleeps 50 ms so the build threads progress; a condition still false at the end fails the
     * assert, and the last idle runs whatever the end of the build posted, such as the closing
     * dialog.
     */
    private void until(BooleanSupplier done) throws InterruptedException {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Notification n = shadowOf(nm).getNotification(19800);
            // Nothing is recorded while the notification is absent (null), e.g. before the service
            // has posted it.
            if (n != null) notified.add(n.extras.getString(Notification.EXTRA_TITLE) + "|" + n.extras.getCharSequence(Notification.EXTRA_TEXT) + "|" + n.extras.getInt(Notification.EXTRA_PROGRESS));
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private boolean ended() {
        // True once the service has called stopSelf, which these tests treat as the end of a
        // build.
        return shadowOf(service.get()).isStoppedBySelf();
    }

    /** One build from the build screen to its end; the message of the dialog that tells how it ended. */
    private String build() throws Exception {
        // A fresh BuildActivity on each call, so build() can be repeated within one test.
        start(Robolectric.buildActivity(BuildActivity.class).setup().get());
        until(this::ended);
        return message();
    }

    @Test
    public void buildFromRepairRunsEveryStageAndShowsItsProgress() throws Exception {
        byte[] exe = exe(100_000);
        game(exe, exe);
        MainActivity main = launch();
        opened(main);
        press(main.repairButton);
        // The repair list's item 1 must be the rebuild entry; the build screen is then built from
        // the intent that picking it started.
        assertEquals("Rebuild the game", list().getAdapter().getItem(1));
        pick(1);
        BuildActivity screen = Robolectric.buildActivity(BuildActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        start(screen);
        until(() -> BuildState.progress.stage == BuildStage.COMPILE);
        main.refreshStatus();
        // Either text passes, because the stage may have moved from compiling to linking by the
        // time the status is refreshed.
        assertTrue(main.status.getText().toString(), main.status.getText().toString().matches("Compiling \\d+% .*|Linking…"));
        until(this::ended);

        File out = new File(app.getFilesDir(), "build/mp");
        // Objects named ppc_recomp.N.o are counted only when tables.txt is non-empty, so a missing
        // or empty tables file yields 0 and fails against 25.
        assertEquals(25, new File(out, "tables.txt").length() > 0 ? out.list((d, n) -> n.matches("ppc_recomp\\.\\d+\\.o")).length : 0);
        assertTrue(BuildState.libraryFile(app, "mp").length() > 0 && BuildState.libraryFile(app, "sp").length() > 0 && SetupState.hasAllDiscs(app));
        // The regex group (2[2-9]|[3-9]\d) accepts a progress value of 22 to 99, so at least one
        // sampled notification must show compiling well under way.
        assertTrue(notified.toString(), notified.stream().anyMatch(s -> s.matches("Building the game\\|Compiling \\d+% .*\\|(2[2-9]|[3-9]\\d)")));
        assertEquals("The game is built.", message());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aBuildWithTheSameCacheKeyIsSkippedUntilTheCompileFlagsChange() throws Exception {
        byte[] exe = exe(5000);
        game(exe, exe);
        assertEquals("The game is built.", build());
        // An extra file in the build folder: if it survives, the folder was left alone; if it is
        // gone, the folder was cleared for a rebuild.
        File marker = new File(app.getFilesDir(), "build/mp/marker");
        assertTrue(marker.createNewFile());
        Path manifest = BuildState.toolsDir(app).toPath().resolve("manifest.json");
        String text = new String(Files.readAllBytes(manifest));
        // Changing only the link suffix must not rebuild: the marker survives and the log reports
        // mp as up to date, so the link suffix is not part of the cache key.
        Files.write(manifest, text.replace("\"linkSuffix\": []", "\"linkSuffix\": [\"-lm\"]").getBytes());
        assertEquals("The game is built.", build());
        assertTrue(marker.exists());
        assertTrue(new String(Files.readAllBytes(app.getFileStreamPath("launcher.log").toPath())).contains("build: mp is up to date"));
        // Swapping -O1 for -O2 changes the compile flags, so both titles rebuild and each title's
        // stored cacheKey now contains -O2.
        Files.write(manifest, text.replace("-O1", "-O2").getBytes());
        assertEquals("The game is built.", build());
        assertFalse(marker.exists());
        assertTrue(app.getSharedPreferences("game-build", 0).getString("cacheKey.mp", "").contains("-O2"));
        assertTrue(app.getSharedPreferences("game-build", 0).getString("cacheKey.sp", "").contains("-O2"));
        assertTrue(marker.createNewFile());
        // -O2 is kept so that only the commit differs from the previous build; that change alone
        // still rebuilds.
        Files.write(manifest, text.replace("-O1", "-O2").replace("\"commit\": \"stand-in\"", "\"commit\": \"next\"").getBytes());
        assertEquals("The game is built.", build());
        assertFalse(marker.exists());
    }

    @Test
    public void stoppingARunningBuildStopsIt() throws Exception {
        byte[] exe = exe(400_000);
        game(exe, exe);
        BuildActivity screen = Robolectric.buildActivity(BuildActivity.class).setup().get();
        start(screen);
        until(() -> BuildState.progress.stage == BuildStage.COMPILE);
        screen.stop.performClick();
        // Robolectric only records the stop request, so the test calls destroy() itself, as the
        // system would.
        assertEquals(GameBuildService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        until(this::ended);
        assertFalse(BuildState.libraryFile(app, "mp").exists());
        // A stopped build leaves no library and fewer objects than the bound, stores no error, and
        // re-enables the start button.
        assertTrue(new File(app.getFilesDir(), "build/mp").list((d, n) -> n.endsWith(".o")).length < 98);
        assertNull(app.getSharedPreferences("game-build", 0).getString("error", null));
        assertTrue(screen.start.isEnabled());
    }

    @Test
    public void serviceStopsItselfWhenNoBuildIsWantedOrItIsPaused() {
        // First pass: no build wanted and not paused; second pass: wanted but paused. In both, the
        // service still posts a foreground notification and then stops itself at once, leaving
        // progress not running.
        for (boolean paused : new boolean[] {false, true}) {
            app.getSharedPreferences("game-build", 0).edit().putBoolean("wanted", paused).putBoolean("paused", paused).commit();
            service = Robolectric.buildService(GameBuildService.class).create().startCommand(0, 1);
            assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
            assertTrue(ended());
            assertFalse(BuildState.progress.running);
        }
    }

    @Test
    public void failuresEndTheBuildWithTheirMessage() throws Exception {
        byte[] xex = new byte[64];
        // ByteBuffer writes big-endian ints at offsets 0, 20, 24, 28 and 36 of a 64-byte header;
        // the value 7 at offset 36 matches the version the error message reports as supported.
        ByteBuffer.wrap(xex).putInt(0x58455832).putInt(20, 1).putInt(24, 0x00040006).putInt(28, 32).putInt(36, 7);
        // The accepted bytes differ from the header, so the build fails on the executable check,
        // as the expected message says.
        game(xex, exe(10));
        assertEquals("The build failed: default_mp.xex is version 7, as supported, but is not the disc's own executable", build());
        // Byte 39 is the low byte of the int at offset 36; with it set to 8, the build instead
        // fails in the recompiler.
        xex[39] = 8;
        game(xex, exe(10));
        assertEquals("The build failed: the recompiler failed", build());
        game(xex, xex);
        // A battery level of 20 out of 100 is 20%, below the 50 stored as updateCodeBattery, so a
        // wanted automatic build ends by storing the CHARGER prompt instead of building.
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 20).putExtra(BatteryManager.EXTRA_SCALE, 100);
        app.sendStickyBroadcast(battery);
        new AppPrefs(app).shared().edit().putInt("updateCodeBattery", 50).commit();
        app.getSharedPreferences("game-build", 0).edit().putBoolean("wanted", true).putBoolean("automatic", true).commit();
        service = Robolectric.buildService(GameBuildService.class).create().startCommand(0, 1);
        until(this::ended);
        assertEquals("CHARGER", app.getSharedPreferences("game-build", 0).getString("prompt", ""));
        // Without bin/recomp in the tools folder, the build ends with the missing-toolchain
        // message.
        assertTrue(new File(BuildState.toolsDir(app), "bin/recomp").delete());
        assertEquals("The build toolchain is missing or damaged. Install it and build again.", build());
    }
}
