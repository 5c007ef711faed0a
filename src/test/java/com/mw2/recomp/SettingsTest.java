/*
 * Tests SettingsActivity as opened from different main-screen buttons, each landing on its own
 * tab. It covers the disc-image pickers, the data-folder search, the sliders and the voice-pack
 * check. Results are read from the screen's TextViews, from the current dialog's message and from
 * the app preferences. Background checks are awaited until the expected text appears.
 */
package com.mw2.recomp;

import static com.mw2.recomp.R.string.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import R.Links;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import org.junit.Test;

/** The settings screen, opened from the main screen's buttons. */
public class SettingsTest extends LauncherTest {
    static String text(Activity a, int id) { return t((TextView) a.findViewById(id)); }

    /**
     * Returns "" when no dialog is showing, so polling in await() can compare against a fixed
     * string.
     */
    static String said() { return dialog() == null || !dialog().isShowing() ? "" : "" + shadowOf(dialog()).getMessage(); }

    static void move(SeekBar bar, int to, boolean user) {
        // A user move calls the listener directly with fromUser true, while setProgress reports
        // fromUser false. The slider tests show that only user moves are saved.
        if (user) shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, to, true); else bar.setProgress(to);
    }

    @Test
    public void tabsAndTheCamoPacksDoor() {
        // Opened from this button, panel 0 is hidden and panel 3 is visible.
        SettingsActivity a = open(R.id.mods_button);
        assertEquals(View.GONE, a.panels.get(0).getVisibility());
        assertEquals(View.VISIBLE, a.panels.get(3).getVisibility());
        press(a.findViewById(R.id.settings_camo_packs));
        assertEquals(".CamoPacksActivity0", opened(a));
    }

    @Test
    public void pickersStoreImagesAndClearEmptiesThem() throws Exception {
        SettingsActivity a = open(R.id.cod2_compat_button);
        for (int i = 0; i < 2; i++) {
            String key = i == 0 ? "discImage" : "patchedImage";
            Uri doc = Uri.fromFile(put(ext(), "picked" + i + ".iso", 1));
            press(a.findViewById(R.id.settings_disc_images_button));
            // Pass 0 picks the disc image with the positive button, and pass 1 picks the patched
            // image with the neutral button.
            press(i == 0 ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEUTRAL);
            Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.getAction());
            // A cancelled picker leaves the preference empty.
            shadowOf(a).receiveResult(asked, Activity.RESULT_CANCELED, null);
            assertEquals("", prefs().getString(key, ""));
            shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(doc));
            assertEquals(doc.toString(), prefs().getString(key, ""));
            assertTrue(text(a, R.id.settings_disc_images).contains(doc.toString()));
        }
        prefs().edit().putString("installDiscImage", "x.iso").commit();
        press(a.findViewById(R.id.settings_disc_images_button));
        // The negative button clears all three image keys, including installDiscImage, which the
        // pickers never set, and the summary then shows "none" three times.
        press(AlertDialog.BUTTON_NEGATIVE);
        for (String k : new String[] {"discImage", "patchedImage", "installDiscImage"}) assertEquals("", prefs().getString(k, ""));
        String none = s(settings_image_none);
        assertEquals(s(settings_disc_images_text, none, none, none), text(a, R.id.settings_disc_images));
    }

    @Test
    public void dataFolderSearchOrHelpLink() throws Exception {
        SettingsActivity a = open(R.id.cod2_compat_button);
        press(a.findViewById(R.id.settings_find_folder));
        // With no game data found, a dialog is shown; its positive button opens the help page.
        await(() -> s(settings_no_folder_text).equals(said()));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Links.PAGE_URI.toString(), opened(a));
        // Once default_mp.xex exists under mw2data in external storage, the search reports that
        // folder as the game path.
        File game = put(ext(), "mw2data/default_mp.xex", 1).getParentFile();
        press(a.findViewById(R.id.settings_find_folder));
        await(() -> s(settings_game_path, game.getAbsolutePath()).equals(text(a, R.id.settings_game_path)));
    }

    @Test
    public void batteryAndFormattedSliders() {
        prefs().edit().putInt("updateCodeBattery", 30).commit();
        SettingsActivity a = open(R.id.cod2_compat_button);
        SeekBar battery = a.findViewById(R.id.settings_battery_bar);
        assertEquals(s(settings_battery_min, 30), text(a, R.id.settings_battery_label));
        // A programmatic move to 4 relabels the slider as 80 but leaves the stored 30 in place.
        move(battery, 4, false);
        assertEquals(s(settings_battery_min, 80), text(a, R.id.settings_battery_label));
        assertEquals(30, prefs().getInt("updateCodeBattery", -1));
        // A user move to 0 is saved and labelled "any".
        move(battery, 0, true);
        assertEquals(s(settings_battery_any), text(a, R.id.settings_battery_label));
        assertEquals(0, prefs().getInt("updateCodeBattery", -1));
        SeekBar count = a.findViewById(R.id.settings_bots_count_bar);
        move(count, 3, false);
        // The label follows the programmatic move, while botCount is saved only after the user
        // move below.
        assertEquals(s(2131689522, 3), text(a, R.id.settings_bots_count_label));
        assertEquals(0, prefs().getInt("botCount", 0));
        move(count, 5, true);
        assertEquals(5, prefs().getInt("botCount", 0));
    }

    @Test
    public void voiceCheckReadyMatchAndMismatch() throws Exception {
        SettingsActivity a = open(R.id.cod2_compat_button);
        File game = new File(ext(), "game");
        prefs().edit().putString("gamePath", game.getPath()).commit();
        // The first pass has no zone/english folder and reports missing. Creating that folder
        // makes the second pass report ok.
        for (String want : new String[] {s(settings_voice_missing), s(voice_ok)}) {
            press(a.findViewById(R.id.settings_check_voice));
            // Also waits for the check's dialog to close before the next step.
            await(() -> want.equals(text(a, R.id.settings_voice_result)) && !dialog().isShowing());
            new File(game, "zone/english").mkdirs();
        }
        press(a.findViewById(R.id.settings_choose_language));
        // Item 1 is french, as the next line shows. With only the english folder present, a
        // mismatch dialog is shown and the result line is hidden.
        pick(1);
        assertEquals(s(settings_voice_language, "french"), text(a, R.id.settings_voice_language));
        await(() -> s(voice_mismatch).equals(said()));
        assertEquals(View.GONE, a.findViewById(R.id.settings_voice_result).getVisibility());
        new File(game, "zone/french").mkdirs();
        press(a.findViewById(R.id.settings_check_voice));
        await(() -> s(voice_ok).equals(text(a, R.id.settings_voice_result)) && !dialog().isShowing());
        press(a.findViewById(R.id.settings_choose_language));
        // The neutral button of the language dialog also leaves the result line hidden.
        press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(View.GONE, a.findViewById(R.id.settings_voice_result).getVisibility());
    }
}
