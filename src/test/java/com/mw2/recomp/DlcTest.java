/*
 * Tests DLC pack discovery: packs are the folders under the game's content/.../00000002 folder,
 * and the main screen's DLC button, DlcActivity's list and the pack levels button all read them
 * again on resume. ready(), start(), press() and the other helpers come from LauncherTest.
 */
package com.mw2.recomp;

import static com.mw2.recomp.R.string.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import java.io.File;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class DlcTest extends LauncherTest {
    /** A pack folder in the game's content folder, with empty files. */
    static void pack(File game, String name, String... files) throws Exception {
        // An empty name resolves to the 00000002 folder itself, so the files go there loose
        // instead of into a pack.
        File dir = new File(game, "content/0000000000000000/41560817/00000002/" + name);
        dir.mkdirs();
        for (String f : files) put(dir, f, 1);
    }

    @Test
    public void dlcButtonAndScreenListThePacks() throws Exception {
        File game = ready();
        ActivityController<MainActivity> c = start();
        MainActivity a = c.get();
        assertTrue(a.dlcButton.isShown());
        assertEquals(s(dlc_button), t(a.dlcButton));
        press(a.dlcButton);
        assertEquals(s(dlc_none_text), t(a.detailText));
        ActivityController<DlcActivity> d = Robolectric.buildActivity(DlcActivity.class, shadowOf(a).getNextStartedActivity()).setup();
        assertEquals(s(dlc_none_text), t(d.get().status));
        pack(game, "pack2");
        pack(game, "pack1");
        // A loose file in the content folder is not a pack, so only pack1 and pack2 are listed,
        // sorted by name.
        pack(game, "", "notes.txt");
        d.pause().resume();
        assertEquals(s(dlc_installed_text), t(d.get().status));
        assertEquals("pack1|pack2", items(d.get().list));
        press(d.get().botsButton);
        assertEquals(".SettingsActivity4", opened(d.get()));
        c.pause().resume();
        // After a resume, the main button shows the count of 2 packs.
        assertEquals(s(dlc_button_count, 2), t(a.dlcButton));
        press(a.dlcButton);
        assertEquals(s(dlc_installed_text), t(a.detailText));
    }

    @Test
    public void packLevelsLaunchInTheCampaign() throws Exception {
        File game = ready();
        pack(game, "a", "intro_load.ff");
        ActivityController<MainActivity> c = start();
        // A pack holding only intro_load.ff offers no levels, so the button stays hidden.
        assertEquals(View.GONE, c.get().packLevelsButton.getVisibility());
        pack(game, "b", "oilrig.ff", "estate.ff", "estate_load.ff", "readme.txt");
        pack(game, "c", "afghan.ff");
        c.pause().resume();
        assertTrue(c.get().packLevelsButton.isShown());
        press(c.get().packLevelsButton);
        // Files ending in _load.ff and non-.ff files are skipped; within a pack the levels are
        // sorted, and packs follow in order, so b's estate and oilrig come before c's afghan.
        assertEquals("estate|oilrig|afghan", items(list()));
        pick(2);
        assertEquals("CAMPAIGN+map afghan", opened(c.get()));
    }
}
