package com.mw2.recomp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.FeatureInfo;
import android.hardware.input.InputManager;
import android.view.Display;
import android.view.InputDevice;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;

/** The main screen (issue 3), from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    static Application app() { return RuntimeEnvironment.getApplication(); }
    static SharedPreferences prefs() { return app().getSharedPreferences("launcher", 0); }
    static File ext(String path) { return new File(app().getExternalFilesDir(null), path); }

    static File put(File f, int size) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[size]);
        return f;
    }

    /** The main screen as the launcher starts it, on a device with Vulkan 1.3. */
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

    /** Known good disc images (SHA stored); with all, also the title updates and the game's builds. */
    static void setup(boolean all) throws Exception {
        String a = put(ext("a.iso"), 1).getPath(), b = put(ext("b.iso"), 1).getPath();
        prefs().edit().putString("discImage", a).putString("installDiscImage", b)
                .putString("discHashes", a + "\t1\tSAME\n" + b + "\t1\tSAME").commit();
        for (String t : all ? new String[] {"mp", "sp"} : new String[0]) {
            put(ext("updates/" + t + "/tu.bin"), 100001);
            put(new File(app().getFilesDir(), "builds/lib" + t + ".so"), 1);
        }
    }

    /** The game installed and set up, without direct launch. */
    static File ready() throws Exception {
        setup(true);
        File game = ext("game");
        put(new File(game, "default_mp.xex"), 1);
        put(new File(game, "default.xex"), 1);
        prefs().edit().putString("gamePath", game.getPath()).putBoolean("autoLaunch", false).commit();
        return game;
    }

    /** The last screen started since the previous call. */
    static Intent started(android.app.Activity a) {
        Intent last = null;
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) last = i;
        return last;
    }

    static String opened(android.app.Activity a) {
        Intent i = started(a);
        return i == null ? null : i.getComponent() == null ? String.valueOf(i.getData()) : i.hasExtra("title") ? i.getStringExtra("title")
                : i.getComponent().getShortClassName() + i.getIntExtra("mw2.tab", 0);
    }

    static AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    static void press(View v) { v.performClick(); idleMainLooper(); }

    static void press(AlertDialog d, int which) { press(d.getButton(which)); }

    static void pick(int item) {
        ListView list = (ListView) shadowOf(dialog()).getView();
        list.performItemClick(null, item, item);
        idleMainLooper();
    }

    static float weight(View v) { return ((LinearLayout.LayoutParams) v.getLayoutParams()).weight; }

    @Test
    public void startScreenBeforeSetup() {
        prefs().edit().putInt("targetRefreshRate", 120).commit();
        MainActivity a = start().get();
        assertEquals(".SetupActivity0", opened(a));
        assertEquals(a.getString(R.string.status_no_game), a.status.getText().toString());
        assertTrue(a.play.getText().toString().startsWith(a.getString(R.string.setup_choose_disc)));
        assertTrue(a.footer.getText().toString(), a.footer.getText().toString().contains("(Vulkan 1.3), Android 15 · System driver · build"));
        assertTrue(a.versionTag.getText().toString().endsWith("· TU0 · DISC VERSION 1.0.557"));
        assertEquals(View.INVISIBLE, a.groupPlay.getVisibility());
        for (View v : new View[] {a.dlcButton, a.packLevelsButton, a.zombiesButton, a.directLaunchSwitch}) assertEquals(View.GONE, v.getVisibility());
        // Second game and bots: one button in each group, four free slots.
        assertEquals(3.4f, weight(a.play), 0);
        assertEquals(1.4f, weight(a.groupPlay), 0);
        assertEquals(1.4f, weight(a.groupExtras), 0);
        assertEquals(1.5f, weight(a.findViewById(R.id.spacer_play)), 0);
        // The notice shows once the display offers a mode reaching the target.
        assertEquals(View.GONE, a.displayNotice.getVisibility());
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, new Display.Mode(1, 1280, 720, 60f), new Display.Mode(2, 1280, 720, 120f));
        ShadowDisplayManager.changeDisplay(Display.DEFAULT_DISPLAY, "w1280dp");
        idleMainLooper();
        assertEquals(a.getString(R.string.display_notice, 60, 120), a.displayNotice.getText().toString());
    }

    @Test
    public void setupStepsShowOnPlayAndStatus() throws Exception {
        ActivityController<MainActivity> c = start();
        MainActivity a = c.get();
        Intent setupIntent = started(a);
        setup(false);
        // Back from setup: the screen shows the new step.
        shadowOf(a).receiveResult(setupIntent, -1, null);
        assertEquals(a.getString(R.string.status_update), a.status.getText().toString());
        assertEquals(a.getString(R.string.setup_continue) + "\n" + a.getString(R.string.setup_step, 2, 4), a.play.getText().toString());
        setup(true);
        // The refresh MainActivity posts 1.5 s after resuming.
        c.pause().resume();
        idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertEquals(a.getString(R.string.status_setup_done), a.status.getText().toString());
        assertTrue(prefs().getBoolean("setupFinished", false));
        assertEquals(View.VISIBLE, a.groupPlay.getVisibility());
    }

    @Test
    public void playOpensSetupThenLaunches() throws Exception {
        MainActivity a = start().get();
        started(a);
        press(a.play);
        assertEquals(".SetupActivity0", opened(a));
        File game = ready();
        a = start().get();
        press(a.play);
        assertEquals("MULTIPLAYER", opened(a));
        assertEquals(a.getString(R.string.installed_in, "disc version 1.0.557", game.getPath()), a.detailText.getText().toString());
        assertEquals("MULTIPLAYER", prefs().getString("lastTitle", ""));
        press(a.secondButton);
        assertEquals("CAMPAIGN", opened(a));
        assertEquals(a.getString(R.string.second_game), a.detailTitle.getText().toString());
    }

    static void device(int id, int sources) {
        shadowOf(app().getSystemService(InputManager.class)).addInputDevice(new InputDevice.Builder().setId(id).setSources(sources).build());
    }

    @Test
    public void twoPadsWarnOnceSeen() throws Exception {
        ready();
        MainActivity a = start().get();
        device(7, InputDevice.SOURCE_GAMEPAD);
        device(8, InputDevice.SOURCE_KEYBOARD);
        press(a.play);
        assertEquals("MULTIPLAYER", opened(a));
        device(9, InputDevice.SOURCE_JOYSTICK);
        press(a.play);
        assertNull(opened(a));
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("MULTIPLAYER", opened(a));
        assertFalse(prefs().getBoolean("seenPadWarning", false));
        press(a.play);
        press(dialog(), AlertDialog.BUTTON_NEUTRAL);
        assertEquals("MULTIPLAYER", opened(a));
        assertTrue(prefs().getBoolean("seenPadWarning", false));
        AlertDialog shown = dialog();
        press(a.play);
        assertSame(shown, dialog());
        assertEquals("MULTIPLAYER", opened(a));
    }

    @Test
    public void botsDialogStoresCountSkillAndOpponents() throws Exception {
        ready();
        MainActivity a = start().get();
        press(a.botsButton);
        AlertDialog d = dialog();
        SeekBar count = d.findViewById(R.id.bots_count_bar), skill = d.findViewById(R.id.bots_skill_bar);
        shadowOf(count).getOnSeekBarChangeListener().onProgressChanged(count, 5, true);
        shadowOf(skill).getOnSeekBarChangeListener().onProgressChanged(skill, 2, true);
        press(d.findViewById(R.id.bots_vs_players));
        assertEquals(5, prefs().getInt("botCount", 0));
        assertEquals(2, prefs().getInt("botSkill", 0));
        assertTrue(prefs().getBoolean("botsAgainstPlayers", false));
        String skill2 = a.getResources().getStringArray(R.array.bot_skills)[2].toUpperCase();
        assertEquals(a.getString(R.string.bots_button_count, 5, skill2), a.botsButton.getText().toString());
        press(d, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(".SettingsActivity4", opened(a));
    }

    @Test
    public void buttonsOpenTheirScreens() throws Exception {
        MainActivity a = start().get();
        started(a);
        press(a.repairButton);
        System.out.println("DLG " + dialog() + " view " + shadowOf(dialog()).getView());
        pick(0);
        assertEquals(".InstallActivity0", opened(a));
        Object[][] buttons = {{R.id.map_editor_button, ".DriverActivity0"}, {R.id.cod2_compat_button, ".SettingsActivity0"},
                {R.id.mods_button, ".SettingsActivity3"}, {R.id.info_button, "https://community.example/discord"},
                {R.id.tu6_button, "https://github.com/example-dev/waw-recomp/releases"}};
        for (Object[] b : buttons) {
            press(a.findViewById((Integer) b[0]));
            assertEquals(b[1], opened(a));
        }
        press(a.versionTag);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("https://github.com/example-dev/waw-recomp", opened(a));
        press(a.findViewById(R.id.cod2_story_tools_button));
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(opened(a).startsWith("https://github.com/example-dev/waw-recomp/issues/new?template=bug-report.yml&game="));
        press(a.findViewById(R.id.cod2_view_maps_button));
        assertEquals(a.getString(R.string.view_log), shadowOf(dialog()).getTitle().toString());
        press(a.quitButton);
        assertTrue(a.isFinishing());
    }

    @Test
    public void directLaunchStartsTheLastPlayedOnce() throws Exception {
        ready();
        prefs().edit().putBoolean("autoLaunch", true).putString("lastTitle", "CAMPAIGN").commit();
        ActivityController<MainActivity> c = start();
        MainActivity a = c.get();
        assertEquals("CAMPAIGN", opened(a));
        c.pause().resume();
        assertNull(opened(a));
        press(a.directLaunchSwitch);
        assertFalse(prefs().getBoolean("autoLaunch", true));
    }

    @Test
    public void driverCheckSelectsAndResumeUsesIt() throws Exception {
        File dir = new File(app().getFilesDir(), "drivers/turnip");
        put(new File(dir, "libvk.so"), 1);
        Files.write(new File(dir, "meta.json").toPath(), "{\"name\":\"Turnip\",\"libraryName\":\"libvk.so\"}".getBytes());
        ActivityController<MainActivity> c = start();
        MainActivity a = c.get();
        // The forced check MainActivity posts 2 s after resuming switches to the installed driver.
        idleMainLooper(2000, TimeUnit.MILLISECONDS);
        for (int i = 0; i < 200 && !prefs().getString("driverPath", "").equals(dir.getPath()); i++) Thread.sleep(50);
        c.pause().resume();
        assertTrue(a.footer.getText().toString().contains("· turnip ·"));
        assertEquals("stand-in renderer|" + dir + "/libvk.so", NativeBridge.INSTANCE.nativeRendererInfo());
        new File(dir, "libvk.so").delete();
        c.pause().resume();
        assertEquals("", prefs().getString("driverPath", ""));
        assertTrue(a.footer.getText().toString().contains(a.getString(R.string.driver_system)));
        assertEquals("stand-in renderer|system", NativeBridge.INSTANCE.nativeRendererInfo());
    }
}
