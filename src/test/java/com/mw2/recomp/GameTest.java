package com.mw2.recomp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import R.GameTitle;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.widget.EditText;
import java.io.File;
import java.nio.file.Files;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import server.StandInServer;

/** Launching and running the game (issue 8), from the set-up main screen's play button. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameTest {
    private StandInServer server;
    private Intent service;

    @Before
    public void standIns() throws Exception {
        server = StandInServer.start(Files.createTempDirectory("standin").toFile(), 0, new File(System.getProperty("standin.keystore")));
        System.setProperty("mw2.server", server.baseUrl());
    }

    @After
    public void stop() {
        System.clearProperty("mw2.server");
        server.stop();
    }

    static Application app() { return RuntimeEnvironment.getApplication(); }

    static File put(File f, int size) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[size]);
        return f;
    }

    /** MainActivity through the launcher intent on a device with Vulkan 1.3. */
    static ActivityController<MainActivity> start() {
        FeatureInfo vulkan = new FeatureInfo();
        vulkan.name = "android.hardware.vulkan.version";
        vulkan.version = (1 << 22) | (3 << 12);
        shadowOf(app().getPackageManager()).addSystemAvailableFeature(vulkan);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                app().getPackageManager().getLaunchIntentForPackage(app().getPackageName())).setup();
        idleMainLooper();
        return c;
    }

    /** What a finished setup leaves: verified discs, both titles' updates and builds; direct launch off. */
    static void ready() throws Exception {
        File ext = app().getExternalFilesDir(null);
        String a = put(new File(ext, "a.iso"), 1).getPath(), b = put(new File(ext, "b.iso"), 1).getPath();
        for (String t : new String[] {"mp", "sp"}) {
            put(new File(ext, "updates/" + t + "/tu.bin"), 100001);
            put(new File(app().getFilesDir(), "builds/lib" + t + ".so"), 1);
        }
        app().getSharedPreferences("launcher", 0).edit().putString("discImage", a).putString("installDiscImage", b)
                .putString("discHashes", a + "\t1\tSAME\n" + b + "\t1\tSAME").putBoolean("autoLaunch", false).commit();
    }

    /** Play on the set-up main screen: GameService starts, then the game screen, which this builds. */
    ActivityController<GameActivity> play() throws Exception {
        ready();
        MainActivity main = start().get();
        main.play.performClick();
        service = shadowOf(main).getNextStartedService();
        assertEquals(GameService.class.getName(), service.getComponent().getClassName());
        Intent game = shadowOf(main).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        return Robolectric.buildActivity(GameActivity.class, game).setup();
    }

    /** Waits (10 s at most) until no thread of that name runs, then runs what they posted to the UI thread. */
    static void await(String thread) throws InterruptedException {
        for (int i = 0; i < 200 && Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals(thread)); i++) {
            Thread.sleep(50);
        }
        idleMainLooper();
    }

    static String tail() { return NativeBridge.INSTANCE.nativeLogTail(); }

    static KeyEvent back(int action, long time, int repeat) {
        return new KeyEvent(0, time, action, KeyEvent.KEYCODE_BACK, repeat);
    }

    @Test
    public void playStartsTheChosenTitleWithTheEngineLoaded() throws Exception {
        GameActivity game = play().get();
        assertEquals("", game.getIntent().getStringExtra("option"));
        assertEquals(GameTitle.MULTIPLAYER, game.title);
        assertTrue(NativeBridge.INSTANCE.isLoaded());
        assertFalse(game.isFinishing());
        assertTrue(tail().endsWith("game: MULTIPLAYER option '' args ''\n"));
    }

    @Test
    public void theServiceKeepsOneOngoingNotificationThatReopensTheGame() throws Exception {
        play().get();
        ServiceController<GameService> c = Robolectric.buildService(GameService.class, service).create().startCommand(0, 1);
        Notification n = shadowOf(c.get()).getLastForegroundNotification();
        c.startCommand(0, 2);
        assertSame(n, shadowOf(c.get()).getLastForegroundNotification());
        assertEquals(19799, shadowOf(c.get()).getLastForegroundNotificationId());
        NotificationManager nm = app().getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertNotNull(nm.getNotificationChannel(n.getChannelId()));
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(GameActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void theSurfaceReachesTheEngineOnlyAtTheTargetSize() throws Exception {
        GameActivity game = play().get();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(game.surfaceView).getFakeSurfaceHolder();
        DisplayMetrics m = game.getResources().getDisplayMetrics();
        int width = 720 * m.widthPixels / m.heightPixels;
        String before = tail();
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, m.widthPixels, m.heightPixels);
        assertEquals(before, tail());
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, width, 720);
        assertTrue(tail().endsWith("surface: " + width + "x720, 32 bpp\n"));
        for (android.view.SurfaceHolder.Callback cb : holder.getCallbacks()) cb.surfaceDestroyed(holder);
        assertTrue(tail().endsWith("surface: released\n"));
    }

    /** Holding back opens the console; it sends a trimmed command and never an empty one. */
    @Test
    public void holdingBackOpensTheConsoleWhichSendsTrimmedCommands() throws Exception {
        GameActivity game = play().get();
        game.dispatchKeyEvent(back(KeyEvent.ACTION_DOWN, 1000, 0));
        game.dispatchKeyEvent(back(KeyEvent.ACTION_DOWN, 1599, 1));
        assertNull(game.getConsole());
        game.dispatchKeyEvent(back(KeyEvent.ACTION_DOWN, 1600, 2));
        game.dispatchKeyEvent(back(KeyEvent.ACTION_UP, 1700, 0));
        assertFalse(game.isFinishing());
        assertEquals("console: god\n", runConsole(game, "  god  "));
        game.dispatchKeyEvent(back(KeyEvent.ACTION_DOWN, 5000, 0));
        game.dispatchKeyEvent(back(KeyEvent.ACTION_DOWN, 5600, 1));
        assertEquals("", runConsole(game, "   "));
    }

    /** Types into the shown console and runs it; returns what reached the engine's log. */
    static String runConsole(GameActivity game, String text) {
        AlertDialog console = (AlertDialog) ShadowDialog.getLatestDialog();
        assertSame(game.getConsole(), console);
        assertTrue(console.isShowing());
        ((EditText) shadowOf(console).getView()).setText(text);
        String before = tail();
        console.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleMainLooper();
        assertFalse(console.isShowing());
        return tail().substring(before.length());
    }

    @Test
    public void aSessionMarksTheGamePlayedAndIsQueuedWhenThePlayerLeaves() throws Exception {
        File perf = new File(app().getFilesDir(), "perf");
        play().pause().stop().destroy();
        assertTrue(new File(perf, "played").isFile());
        assertFalse(new File(perf, "queue.txt").exists());
        app().getSharedPreferences("perf", 0).edit().putInt("choice", 1).commit();
        Files.writeString(new File(perf, "current.txt").toPath(), "7\t{\"killed\":1}");
        ActivityController<GameActivity> c = play();
        await("perf-reports");
        assertEquals("\n7\t{\"killed\":1}", Files.readString(new File(perf, "queue.txt").toPath()));
        GameActivity game = c.get();
        game.dispatchKeyEvent(back(KeyEvent.ACTION_DOWN, 1000, 0));
        game.dispatchKeyEvent(back(KeyEvent.ACTION_UP, 1100, 0));
        assertTrue(game.isFinishing());
        c.pause().stop().destroy();
        assertFalse(new File(perf, "current.txt").exists());
        String[] queue = Files.readString(new File(perf, "queue.txt").toPath()).split("\n");
        assertEquals(3, queue.length);
        String line = queue[2];
        assertEquals(System.currentTimeMillis() / 86400000L, Long.parseLong(line.substring(0, line.indexOf('\t'))));
        JSONObject json = new JSONObject(line.substring(line.indexOf('\t') + 1));
        assertEquals("MULTIPLAYER", json.getString("title"));
        assertEquals("mw2", json.getString("game"));
        assertEquals(1, json.getInt("resumes"));
        assertEquals(GameService.class.getName(), shadowOf(game).getNextStoppedService().getComponent().getClassName());
    }

    /** Run in its own JVM whose java.library.path holds no engine (pom.xml, execution "engine-absent"). */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class EngineAbsent {
        @Test
        public void theMainScreenShowsTheLoadErrorAndDisablesPlay() throws Exception {
            ready();
            MainActivity main = start().get();
            assertFalse(NativeBridge.INSTANCE.isLoaded());
            String error = NativeBridge.INSTANCE.loadError();
            assertTrue(error, error.contains("mw2"));
            assertEquals(main.getString(R.string.load_failed, error), main.status.getText().toString());
            assertFalse(main.play.isEnabled());
            main.play.performClick();
            assertNull(shadowOf(main).getNextStartedService());
        }
    }
}
