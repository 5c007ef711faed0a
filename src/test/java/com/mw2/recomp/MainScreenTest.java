/*
 * Tests of MainActivity. Each test puts the "launcher" prefs and files into a state, starts the
 * screen with start(), then presses views or dialog buttons. It checks status texts, visibility,
 * layout weights, the prefs written and the screens opened as opened() reports them. Within a
 * test, the steps share the prefs and the shadow's queue of started intents. opened() is called
 * after each action that may start a screen, so that the queue holds only the next start. Input
 * devices and display modes are added through Robolectric shadows to reach the pad-count and
 * refresh-rate branches.
 */
package com.mw2.recomp;

import static com.mw2.recomp.R.string.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.*;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.hardware.input.InputManager;
import android.view.*;
import android.widget.*;
import java.io.File;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplayManager;

public class MainScreenTest extends LauncherTest {
    /**
     * Only valid for views whose parent is a LinearLayout; other layout params throw
     * ClassCastException.
     */
    static float weight(View v) { return ((LinearLayout.LayoutParams) v.getLayoutParams()).weight; }

    @Test
    public void startScreen() {
        // A 120 Hz target on a display whose mode is 60 Hz, though 120 Hz is supported, is what
        // makes the display notice appear after the display change.
        prefs().edit().putInt("targetRefreshRate", 120).commit();
        MainActivity a = start().get();
        // With nothing set up, the launch itself opens setup at tab 0.
        assertEquals(".SetupActivity0", opened(a));
        assertEquals(s(status_no_game), t(a.status));
        assertTrue(t(a.play).startsWith(s(setup_choose_disc)));
        assertTrue(t(a.footer).contains("(Vulkan 1.3), Android 15 · System driver · build"));
        assertTrue(t(a.versionTag).endsWith("· TU0 · DISC VERSION 1.0.557"));
        assertEquals(View.INVISIBLE, a.groupPlay.getVisibility());
        // Before setup, every one of these views is hidden entirely (GONE), while the play group
        // only turns INVISIBLE.
        for (View v : new View[] {a.dlcButton, a.packLevelsButton, a.zombiesButton, a.directLaunchSwitch, a.displayNotice}) assertEquals(View.GONE, v.getVisibility());
        assertEquals(3.4f, weight(a.play), 0);
        assertEquals(1.5f, weight(a.findViewById(R.id.spacer_play)), 0);
        ShadowDisplayManager.setSupportedModes(0, new Display.Mode(1, 1280, 720, 60f), new Display.Mode(2, 1280, 720, 120f));
        ShadowDisplayManager.changeDisplay(0, "w1280dp");
        idleMainLooper();
        assertEquals(s(display_notice, 60, 120), t(a.displayNotice));
    }

    @Test
    public void playOpensSetupUntilDone() throws Exception {
        MainActivity a = start().get();
        press(a.play);
        assertEquals(".SetupActivity0", opened(a));
        setup(false);
        // -1 is RESULT_OK. Returning from setup with only the discs done shows step 2 of 4.
        shadowOf(a).receiveResult(new Intent(a, SetupActivity.class), -1, null);
        assertEquals(s(status_update), t(a.status));
        assertEquals(s(setup_continue) + "\n" + s(setup_step, 2, 4), t(a.play));
        setup(true);
        // Advancing the clock by 1500 ms runs the refresh, which now finds title updates and
        // builds and marks setup finished.
        idleMainLooper(1500, TimeUnit.MILLISECONDS); // the refresh posted on resume
        assertEquals(s(status_setup_done), t(a.status));
        assertTrue(prefs().getBoolean("setupFinished", false));
        assertEquals(View.VISIBLE, a.groupPlay.getVisibility());
    }

    static void pad(int id, int sources) {
        // Registers a device with the given id and input sources with the shadow InputManager.
        shadowOf(app().getSystemService(InputManager.class)).addInputDevice(new InputDevice.Builder().setId(id).setSources(sources).build());
    }

    @Test
    public void playSecondGamePads() throws Exception {
        File game = ready();
        MainActivity a = start().get();
        // A keyboard does not count as a pad, so with one gamepad, play starts the game without
        // asking.
        pad(7, InputDevice.SOURCE_GAMEPAD);
        pad(8, InputDevice.SOURCE_KEYBOARD);
        press(a.play);
        assertEquals("MULTIPLAYER", opened(a));
        assertEquals(s(installed_in, "disc version 1.0.557", game.getPath()), t(a.detailText));
        assertEquals("MULTIPLAYER", prefs().getString("lastTitle", ""));
        press(a.secondButton);
        assertEquals("CAMPAIGN", opened(a));
        // A joystick makes a second pad, so play shows a dialog instead of starting. The positive
        // button starts the game and keeps lastTitle.
        pad(9, InputDevice.SOURCE_JOYSTICK);
        press(a.play);
        assertNull(opened(a));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("MULTIPLAYER", opened(a));
        assertEquals("MULTIPLAYER", prefs().getString("lastTitle", ""));
        press(a.play);
        assertNull(opened(a));
        // The neutral button also starts the game and records seenPadWarning. After that, play
        // starts the game without a new dialog: the latest dialog stays the old one.
        press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("MULTIPLAYER", opened(a));
        assertTrue(prefs().getBoolean("seenPadWarning", false));
        Dialog shown = dialog();
        press(a.play);
        assertSame(shown, dialog());
        assertEquals("MULTIPLAYER", opened(a));
    }

    @Test
    public void botsDialog() throws Exception {
        ready();
        MainActivity a = start().get();
        press(a.botsButton);
        SeekBar count = dialog().findViewById(R.id.bots_count_bar), skill = dialog().findViewById(R.id.bots_skill_bar);
        // The listeners are called directly, as if the user had moved the bars to 5 bots at skill
        // index 2.
        shadowOf(count).getOnSeekBarChangeListener().onProgressChanged(count, 5, true);
        shadowOf(skill).getOnSeekBarChangeListener().onProgressChanged(skill, 2, true);
        press(dialog().findViewById(R.id.bots_vs_players));
        assertEquals(2, prefs().getInt("botSkill", 0));
        assertTrue(prefs().getBoolean("botsAgainstPlayers", false));
        // The button text combines the count with the upper-cased skill name from the bot_skills
        // array.
        assertEquals(s(bots_button_count, 5, a.getResources().getStringArray(R.array.bot_skills)[2].toUpperCase()), t(a.botsButton));
        press(AlertDialog.BUTTON_NEGATIVE);
        // The dialog's negative button opens settings at tab 4.
        assertEquals(".SettingsActivity4", opened(a));
        press(a.repairButton); // Bots, no longer selected, looks like the other unselected buttons
        assertEquals(a.modsButton.getCurrentTextColor(), a.botsButton.getCurrentTextColor());
        assertEquals(0, ((ColorDrawable) a.modsButton.getBackground()).getColor());
    }

    @Test
    public void otherButtons() throws Exception {
        System.setProperty("mw2.server", "https://127.0.0.1:1"); // no server: the check fails
        MainActivity a = start().get();
        press(a.updatesButton);
        // With an unreachable server, the update check ends in update_failed. opened() then drains
        // whatever it started.
        await(() -> t(a.detailText).equals(s(update_failed)));
        opened(a);
        // Button id paired with what opened() must report after pressing it.
        Object[][] buttons = {{R.id.map_editor_button, ".DriverActivity0"}, {R.id.cod2_compat_button, ".SettingsActivity0"},
                {R.id.mods_button, ".SettingsActivity3"}, {R.id.info_button, "https://community.example/discord"}};
        for (Object[] b : buttons) {
            press(a.findViewById((Integer) b[0]));
            assertEquals(b[1], opened(a));
        }
        // The version tag and the story-tools button each ask first; only the positive button
        // opens a link.
        press(a.versionTag);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("https://github.com/example-dev/waw-recomp", opened(a));
        press(a.findViewById(R.id.cod2_story_tools_button));
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(opened(a).contains("/waw-recomp/issues/new?template=bug-report.yml&game="));
        press(a.quitButton);
        // Quit finishes the main screen.
        assertTrue(a.isFinishing());
    }

    @Test
    public void directLaunch() throws Exception {
        ready();
        prefs().edit().putBoolean("autoLaunch", true).putString("lastTitle", "CAMPAIGN").commit();
        ActivityController<MainActivity> c = start();
        // With autoLaunch on, the start itself opens lastTitle. The later pause and resume must
        // not open it again.
        assertEquals("CAMPAIGN", opened(c.get()));
        c.pause().resume();
        assertNull(opened(c.get()));
        press(c.get().directLaunchSwitch);
        assertFalse(prefs().getBoolean("autoLaunch", true));
    }

    @Test
    public void driverSelection() throws Exception {
        // The driver folder's name appears in the footer, and the renderer info reports the
        // selected library's path.
        File dir = new File(app().getFilesDir(), "drivers/turnip"), lib = put(dir, "libvk.so", 1);
        prefs().edit().putString("driverPath", dir.getPath()).putString("driverLibrary", "libvk.so").commit();
        ActivityController<MainActivity> c = start();
        assertTrue(t(c.get().footer).contains("· turnip ·"));
        assertEquals("stand-in renderer|" + lib, NativeBridge.INSTANCE.nativeRendererInfo());
        lib.delete();
        // After the library file is deleted, resume clears driverPath and the screen falls back to
        // the system driver.
        c.pause().resume();
        assertEquals("", prefs().getString("driverPath", ""));
        assertTrue(t(c.get().footer).contains(s(driver_system)));
        assertEquals("stand-in renderer|system", NativeBridge.INSTANCE.nativeRendererInfo());
    }
}
