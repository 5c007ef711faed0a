/*
 * Drives the game launch the way a player does. ready() installs a set-up game, the main screen's
 * play button is clicked, and the two intents it fires are checked, GameService first and then
 * GameActivity. GameActivity is then built from the captured intent. Most tests read what reached
 * the engine through NativeBridge's log tail: they take a snapshot before an action and compare it
 * with the text after. The service intent is kept so a test can build GameService from the same
 * extras. EngineAbsent runs with no engine library and checks that the main screen refuses to
 * play.
 */
package com.mw2.recomp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import R.GameTitle;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.widget.EditText;
import java.io.File;
import java.nio.file.Files;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSurfaceView;

/** Launching and running the game, from the set-up main screen's play button. */
public class GameTest extends LauncherTest {
    /**
     * Set only by play(); the notification test builds GameService from it, so that test must call
     * play() first.
     */
    private Intent service;

    /** Play on the set-up main screen: GameService starts, then the game screen, which this builds. */
    ActivityController<GameActivity> play() throws Exception {
        // Must come before start(): the prefs and files it writes decide whether the main screen's
        // play button launches or opens setup.
        ready();
        MainActivity main = start().get();
        main.play.performClick();
        // Both starts are read from the shadow's queues and asserted by class, so a click that
        // opened setup or nothing fails here rather than later.
        service = shadowOf(main).getNextStartedService();
        assertEquals(GameService.class.getName(), service.getComponent().getClassName());
        Intent game = shadowOf(main).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        return Robolectric.buildActivity(GameActivity.class, game).setup();
    }

    /**
     * Accumulated engine log text. Callers slice it by the length of an earlier snapshot to see
     * only new lines.
     */
    static String tail() { return NativeBridge.INSTANCE.nativeLogTail(); }

    /**
     * Down time is 0 and the event time is the caller's, so the gap between two events reads as
     * how long back was held. A repeat count above 0 marks a held key.
     */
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
        // Two start commands, with start ids 1 and 2, must leave one foreground notification: the
        // same object, the same id and a single entry in the manager.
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
        // Surface width that keeps the display's aspect at a height of 720, using integer
        // division. For example, 1080x2400 gives 720*1080/2400 = 324.
        int width = 720 * m.widthPixels / m.heightPixels;
        String before = tail();
        // A change at the full display size must not reach the engine, so the log tail stays equal
        // to the snapshot.
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, m.widthPixels, m.heightPixels);
        assertEquals(before, tail());
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, width, 720);
        assertTrue(tail().endsWith("surface: " + width + "x720, 32 bpp\n"));
        // surfaceDestroyed is called on every registered callback so that the engine gets its
        // release line.
        for (android.view.SurfaceHolder.Callback cb : holder.getCallbacks()) cb.surfaceDestroyed(holder);
        assertTrue(tail().endsWith("surface: released\n"));
    }

    /** Holding back opens the console; it sends a trimmed command and never an empty one. */
    @Test
    public void holdingBackOpensTheConsoleWhichSendsTrimmedCommands() throws Exception {
        GameActivity game = play().get();
        // Event times are in milliseconds. At 1599 the key has been held 599 ms and no console
        // exists; at 1600 (600 ms) it opens.
        game.dispatchKeyEvent(back(KeyEvent.ACTION_DOWN, 1000, 0));
        game.dispatchKeyEvent(back(KeyEvent.ACTION_DOWN, 1599, 1));
        assertNull(game.getConsole());
        game.dispatchKeyEvent(back(KeyEvent.ACTION_DOWN, 1600, 2));
        // The release after a hold that opened the console must not act as a plain back press, so
        // the activity keeps running.
        game.dispatchKeyEvent(back(KeyEvent.ACTION_UP, 1700, 0));
        assertFalse(game.isFinishing());
        assertEquals("console: god\n", runConsole(game, "  god  "));
        // A second 600 ms hold, 5000 to 5600, reopens the console. A blank entry then adds nothing
        // to the log.
        game.dispatchKeyEvent(back(KeyEvent.ACTION_DOWN, 5000, 0));
        game.dispatchKeyEvent(back(KeyEvent.ACTION_DOWN, 5600, 1));
        assertEquals("", runConsole(game, "   "));
    }

    /** Types into the shown console and runs it; returns what reached the engine's log. */
    static String runConsole(GameActivity game, String text) {
        // The latest alert dialog must be the activity's own console and showing before text is
        // typed into it.
        AlertDialog console = dialog();
        assertSame(game.getConsole(), console);
        assertTrue(console.isShowing());
        ((EditText) shadowOf(console).getView()).setText(text);
        String before = tail();
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(console.isShowing());
        // Only the log text added by the positive button is returned. An empty string means
        // nothing was sent.
        return tail().substring(before.length());
    }

    @Test
    public void aSessionMarksTheGamePlayedAndIsQueuedWhenThePlayerLeaves() throws Exception {
        File perf = new File(app().getFilesDir(), "perf");
        // First session with no earlier state: it leaves a played marker but queues nothing.
        play().pause().stop().destroy();
        assertTrue(new File(perf, "played").isFile());
        assertFalse(new File(perf, "queue.txt").exists());
        // Choice 1 in the "perf" prefs, plus a current.txt left from an earlier session as day,
        // tab, JSON. On the next launch that record is moved into queue.txt on the "perf-reports"
        // thread.
        app().getSharedPreferences("perf", 0).edit().putInt("choice", 1).commit();
        Files.writeString(new File(perf, "current.txt").toPath(), "7\t{\"killed\":1}");
        ActivityController<GameActivity> c = play();
        await("perf-reports");
        // The moved record is prefixed by a newline, so the queue starts with an empty line.
        assertEquals("\n7\t{\"killed\":1}", Files.readString(new File(perf, "queue.txt").toPath()));
        GameActivity game = c.get();
        game.dispatchKeyEvent(back(KeyEvent.ACTION_DOWN, 1000, 0));
        // A short press (100 ms, below the 600 ms hold) finishes the game instead of opening the
        // console.
        game.dispatchKeyEvent(back(KeyEvent.ACTION_UP, 1100, 0));
        assertTrue(game.isFinishing());
        c.pause().stop().destroy();
        assertFalse(new File(perf, "current.txt").exists());
        // After destroy, current.txt is gone and this session is appended. Splitting gives three
        // entries: the empty first one, the old record and the new one.
        String[] queue = Files.readString(new File(perf, "queue.txt").toPath()).split("\n");
        assertEquals(3, queue.length);
        String line = queue[2];
        // The record's prefix is the day number: milliseconds since the epoch divided by 86400000.
        assertEquals(System.currentTimeMillis() / 86400000L, Long.parseLong(line.substring(0, line.indexOf('\t'))));
        JSONObject json = new JSONObject(line.substring(line.indexOf('\t') + 1));
        assertEquals("MULTIPLAYER", json.getString("title"));
        assertEquals("mw2", json.getString("game"));
        assertEquals(1, json.getInt("resumes"));
        // Leaving the game also stops GameService.
        assertEquals(GameService.class.getName(), shadowOf(game).getNextStoppedService().getComponent().getClassName());
    }

    /** Run in its own JVM whose java.library.path holds no engine (pom.xml, execution "engine-absent"). */
    public static class EngineAbsent extends LauncherTest {
        @Test
        public void theMainScreenShowsTheLoadErrorAndDisablesPlay() throws Exception {
            // The files and prefs are the same as a ready game, so only the missing library can
            // explain the disabled play button.
            ready();
            MainActivity main = start().get();
            assertFalse(NativeBridge.INSTANCE.isLoaded());
            String error = NativeBridge.INSTANCE.loadError();
            assertTrue(error, error.contains("mw2"));
            assertEquals(main.getString(R.string.load_failed, error), main.status.getText().toString());
            assertFalse(main.play.isEnabled());
            // A click on the disabled button must start no service.
            main.play.performClick();
            assertNull(shadowOf(main).getNextStartedService());
        }
    }
}
