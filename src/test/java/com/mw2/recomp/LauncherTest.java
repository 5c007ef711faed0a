/*
 * Base for the Robolectric tests. Before each test, a StandInServer is started on a fresh
 * temporary directory and its base URL is published in the "mw2.server" system property; after the
 * test, the property is cleared and the server stopped. Static helpers write files into the app's
 * internal and external directories and the "launcher" prefs to bring the app into a state:
 * setup() for setup steps, ready() for an installed game. They then start MainActivity through its
 * launcher intent and read back started screens, dialogs and list items. The await helpers poll
 * with 50 ms sleeps, at most 200 times, and idle the main looper so that work posted to the UI
 * thread runs.
 */
package com.mw2.recomp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.*;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.FeatureInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import server.StandInServer;

/** What the test classes share: the stand-in server (its files in data), the app's start as its launcher does it, helpers. */
@RunWith(RobolectricTestRunner.class)
public abstract class LauncherTest {
    /**
     * Created anew for every test by standIns() and stopped by stop().
     */
    StandInServer server;
    File data;

    @Before
    public void standIns() throws Exception {
        data = Files.createTempDirectory("standin").toFile();
        // The keystore path comes from the "standin.keystore" system property; if it is unset, new
        // File(null) throws NullPointerException.
        server = StandInServer.start(data, 0, new File(System.getProperty("standin.keystore")));
        // The app under test reads the server address from this property.
        System.setProperty("mw2.server", server.baseUrl());
    }

    @After
    public void stop() {
        System.clearProperty("mw2.server");
        server.stop();
    }

    static Application app() { return RuntimeEnvironment.getApplication(); }
    static SharedPreferences prefs() { return app().getSharedPreferences("launcher", 0); }
    static File ext() { return app().getExternalFilesDir(null); }
    static String s(int id, Object... args) { return app().getString(id, args); }
    static String t(TextView v) { return v.getText().toString(); }

    /**
     * Writes size zero bytes at dir/path, creating parent directories and replacing any existing
     * file.
     */
    static File put(File dir, String path, int size) throws Exception {
        File f = new File(dir, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[size]);
        return f;
    }

    /** A zip archive of (name, bytes) pairs. */
    static byte[] zip(Object... namesAndBytes) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            for (int i = 0; i < namesAndBytes.length; i += 2) {
                z.putNextEntry(new ZipEntry((String) namesAndBytes[i]));
                z.write((byte[]) namesAndBytes[i + 1]);
            }
        }
        return out.toByteArray();
    }

    static File put(File f, int size) throws Exception { return put(f.getParentFile(), f.getName(), size); }

    /** The device's Vulkan 1.3 feature, then MainActivity through the manifest's launcher intent. */
    static ActivityController<MainActivity> start() {
        FeatureInfo vulkan = new FeatureInfo();
        vulkan.name = "android.hardware.vulkan.version";
        // Vulkan version packing: major in bits 22 and up, minor from bit 12, giving 1.3.0. The
        // main screen's footer shows it as "(Vulkan 1.3)".
        vulkan.version = (1 << 22) | (3 << 12);
        shadowOf(app().getPackageManager()).addSystemAvailableFeature(vulkan);
        Intent i = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // Proves that the manifest's launcher intent resolves to MainActivity.
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, i).setup();
        // Runs work that setup() posted to the UI thread before callers inspect the screen.
        idleMainLooper();
        return c;
    }

    static MainActivity launch() { return start().get(); }

    /** The settings screen as that main screen button opens it. */
    static SettingsActivity open(int button) {
        MainActivity a = launch();
        // Drains whatever the launch itself started, such as the setup screen, so the next started
        // activity is the button's.
        opened(a);
        press(a.findViewById(button));
        return Robolectric.buildActivity(SettingsActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
    }

    /** Good disc images; with all also title updates and builds: setup done. */
    static void setup(boolean all) throws Exception {
        // One-byte disc images. Each discHashes line is path, tab, size, tab, value, and the size
        // of 1 matches the files written.
        String a = put(ext(), "a.iso", 1).getPath(), b = put(ext(), "b.iso", 1).getPath();
        prefs().edit().putString("discImage", a).putString("installDiscImage", b)
                .putString("discHashes", a + "\t1\tSAME\n" + b + "\t1\tSAME").commit();
        // With all, each of mp and sp gets a 100001-byte title update and a library under builds.
        // Without it only the discs exist, which the main screen shows as step 2 of 4.
        for (String t : all ? new String[] {"mp", "sp"} : new String[0]) {
            put(ext(), "updates/" + t + "/tu", 100001);
            put(app().getFilesDir(), "builds/lib" + t + ".so", 1);
        }
    }

    /** The game installed and set up, direct launch off. */
    static File ready() throws Exception {
        setup(true);
        File game = new File(ext(), "game");
        put(game, "default_mp.xex", 1);
        put(game, "default.xex", 1);
        // gamePath points at the folder holding both executables; autoLaunch is off so that
        // start() opens no game by itself.
        prefs().edit().putString("gamePath", game.getPath()).putBoolean("autoLaunch", false).commit();
        return game;
    }

    /** Idles the main looper until done (10 s at most). */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds, each idling the looper, checking, then sleeping 50 ms: about 10 s. A
        // final idle and check decide the assertion.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++, Thread.sleep(50)) idleMainLooper();
        idleMainLooper();
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Waits (10 s at most) until no thread of that name runs, then runs what they posted to the UI thread. */
    static void await(String thread) throws InterruptedException {
        // Unlike the other await, a timeout here does not fail; the looper is idled either way.
        for (int i = 0; i < 200 && Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals(thread)); i++) Thread.sleep(50);
        idleMainLooper();
    }

    /** The last screen started: class and tab, title and args, or link. */
    static String opened(Activity a) {
        // One intent is taken and the rest discarded, so the next call sees only later starts.
        Intent i = shadowOf(a).getNextStartedActivity();
        while (shadowOf(a).getNextStartedActivity() != null) ;
        // null if nothing started. An intent with no component gives its data URI. A "title" extra
        // gives title plus args. Otherwise the short class name plus the "mw2.tab" extra (default
        // 0) is returned, for example ".SettingsActivity4".
        return i == null ? null : i.getComponent() == null ? "" + i.getData() : i.hasExtra("title") ? i.getStringExtra("title") + i.getStringExtra("args")
                : i.getComponent().getShortClassName() + i.getIntExtra("mw2.tab", 0);
    }

    static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }
    static String message(Dialog d) { return String.valueOf(shadowOf((AlertDialog) d).getMessage()); }
    static String message() { return message(dialog()); }
    /**
     * Idling after the click runs the work the click posted.
     */
    static void press(View v) { v.performClick(); idleMainLooper(); }
    static void press(int which) { press(dialog().getButton(which)); }
    static ListView list() { return (ListView) shadowOf(dialog()).getView(); }
    /**
     * The position doubles as the item id.
     */
    static void pick(int item) { list().performItemClick(null, item, item); idleMainLooper(); }

    static String items(ListView list) {
        StringBuilder s = new StringBuilder();
        // Adapter items joined with '|', for example "a|b|c".
        for (int i = 0; i < list.getAdapter().getCount(); i++) s.append(i == 0 ? "" : "|").append(list.getAdapter().getItem(i));
        return s.toString();
    }

    /** Waits (10 s at most) for a showing dialog with that title, the latest one first. */
    static AlertDialog shown(String title) throws Exception {
        // A one-element array lets the lambda hand out the match. found[0] is assigned before the
        // title check, but it is returned only after await has confirmed a match.
        AlertDialog[] found = {null};
        await(() -> {
            List<Dialog> all = ShadowDialog.getShownDialogs();
            for (int i = all.size() - 1; i >= 0; i--) {
                if (all.get(i).isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) (found[0] = (AlertDialog) all.get(i))).getTitle()))) return true;
            }
            return false;
        });
        return found[0];
    }
}
