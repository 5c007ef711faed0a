/*
 * Tests the camo packs screen: it lists the packs found as folders under game/camos in external
 * storage together with one built-in pack, stores its switches in state.json, and installs packs
 * from a picked archive or from a served index. open() goes from the main screen through settings
 * to the screen. pick() and download() drive the two install paths, and awaitMessage() waits until
 * the busy dialog's text is replaced by the result. The zip, iwi and png helpers build archive
 * contents in memory.
 */
package com.mw2.recomp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** The camo packs screen, reached from the main screen's Mods button and the settings' door. */
public class CamoPacksTest extends LauncherTest {
    /**
     * Each pack is a subfolder holding pack.json; the switches' state is written to state.json in
     * this same folder.
     */
    private final File camos = new File(ext(), "game/camos");

    @Test
    public void listsShippedAndInstalledPacksAndLongPressActs() throws Exception {
        write("alpha", "{\"name\":\"Alpha\",\"camos\":[{},{}]}");
        write("digital_grey", "{\"name\":\"Grey Remix\",\"camos\":[{},{}]}");  // replaces the shipped pack
        // An unparseable pack.json is not counted, and the digital_grey folder takes the built-in
        // pack's place, so the count is 2 packs of 2 camos each, 4 in total.
        write("broken", "{");
        CamoPacksActivity a = open();
        assertEquals("2 packs · 4 camos", summary(a));
        assertEquals("Alpha", text(row(a, 1), R.id.camo_pack_name));
        // Row 0 is not used here; row 2 is still labelled built in even though it is replaced, and
        // long-pressing it shows the built-in message instead of a delete offer.
        assertTrue(text(row(a, 2), R.id.camo_pack_details).endsWith("built in"));
        row(a, 2).performLongClick();
        assertEquals(a.getString(R.string.camo_pack_builtin), message());
        row(a, 1).performLongClick();
        assertEquals("Delete this camo pack?", message());
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(camos, "alpha").exists());
        // After Alpha is deleted, only the replaced built-in pack with its 2 camos remains.
        assertEquals("1 pack · 2 camos", summary(a));
    }

    @Test
    public void switchesStoreTheStateAndTheListFollows() throws Exception {
        CamoPacksActivity a = open();
        // A fresh install has only the built-in pack with 1 camo; turning its switch off drops the
        // camo count to 0 while the pack still counts.
        assertEquals("1 pack · 1 camos", summary(a));
        row(a, 1).findViewById(R.id.camo_pack_switch).performClick();
        assertEquals("1 pack · 0 camos", summary(a));
        a.header.findViewById(R.id.switch_enable_hdrl_camos).performClick();
        // The master switch writes enabled false, keeps the disabled list, and greys out each
        // pack's switch.
        assertEquals("{\"enabled\":false,\"disabled\":[\"digital_grey\"]}", Files.readString(new File(camos, "state.json").toPath()).trim());
        assertFalse(row(a, 1).findViewById(R.id.camo_pack_switch).isEnabled());
    }

    @Test
    public void importsAPickedArchive() throws Exception {
        File picked = new File(data, "camos.zip");
        // The archive holds a nested .iwd with two IWI skins, two animation frames, a spc/col pair
        // and a readme; this becomes 3 camos (desert_storm, lava, ice) in one new pack, so the
        // summary reads 2 packs with 1 + 3 = 4 camos.
        Files.write(picked.toPath(), zip("desert_storm.iwd", zip("images/ak47.iwi", iwi(8, 8), "images/m4.iwi", iwi(8, 4)),
                "frames/lava_0.png", png(300, 150, 0xFF00FF00), "frames/lava_1.png", png(300, 150, 0xFF0000FF),
                "ice_spc.png", png(16, 16, 0xFF808080), "ice_col.png", png(16, 16, 0xFFFFFFFF), "readme.txt", new byte[3]));
        CamoPacksActivity a = open();
        assertEquals("Installed Camos (3 camos).", pick(a, picked));
        File dir = new File(camos, "camos");
        Bitmap skin = image(new File(dir, "desert_storm/m4.png"));
        // In RGB565, 0xF800 is full red and 0x001F full blue; each index byte 0x44 holds the
        // two-bit indices 0,1,0,1 from the lowest bits up, so x=0 takes colour 0 and x=1 takes
        // colour 1.
        assertEquals(0xFFFF0000, skin.getPixel(0, 0));  // DXT1 colour 0
        assertEquals(0xFF0000FF, skin.getPixel(1, 0));  // DXT1 colour 1
        // The 300-pixel-wide frame lava_1.png is stored as lava/1.png, 256 pixels wide.
        assertEquals(256, image(new File(dir, "lava/1.png")).getWidth());
        assertTrue(new File(dir, "ice_spc.png").isFile() && new File(dir, "ice_col.png").isFile() && new File(dir, "lava_swatch.png").isFile());
        String json = Files.readString(new File(dir, "pack.json").toPath());
        // The pack name is derived from the .iwd file name desert_storm as "Desert Storm", and the
        // animation gets 12 fps.
        assertTrue(json, json.contains("\"name\": \"Desert Storm\"") && json.contains("\"fps\": 12"));
        assertEquals("2 packs · 4 camos", summary(a));
    }

    @Test
    public void downloadsAChosenPackFromTheIndex() throws Exception {
        // The served archive is placed under data/packs; download() ticks the index's first entry.
        serve(new File("stubs/server/packs/tiger_stripes.zip"));
        CamoPacksActivity a = open();
        assertEquals("Installed Tiger Stripes (1 camo).", download(a));
        assertTrue(new File(camos, "tiger_stripes/tiger_stripes/ak47.png").isFile());
        assertEquals("2 packs · 2 camos", summary(a));
    }

    @Test
    public void unusableArchivesInstallNothing() throws Exception {
        File junk = new File(data, "junk.zip");
        Files.write(junk.toPath(), zip("bad.png", new byte[]{1, 2, 3}, "notes.txt", new byte[1]));
        // serve() always writes under the name tiger_stripes.zip, so the index entry resolves to
        // these junk bytes and fails its SHA-256 check.
        serve(junk);  // not the archive the index's SHA-256 names
        write("junk", "{\"name\":\"Junk\",\"camos\":[{}]}");  // installed before: a failed import keeps it
        CamoPacksActivity a = open();
        assertEquals("No camos found in junk.zip.", pick(a, junk));
        assertEquals("tiger_stripes.zip did not download intact (checksum mismatch).", download(a));
        assertFalse(new File(camos, "tiger_stripes").exists());
        // The earlier junk pack keeps its one file (pack.json) after junk.zip, with the same name,
        // fails to import; the summary is the built-in pack plus junk, 1 camo each.
        assertEquals(1, new File(camos, "junk").list().length);
        assertEquals("2 packs · 2 camos", summary(a));
    }

    /** Main screen -> Mods (settings, mods tab) -> its camo packs button. */
    private static CamoPacksActivity open() {
        SettingsActivity settings = open(R.id.mods_button);
        press(settings.findViewById(R.id.settings_camo_packs));
        return Robolectric.buildActivity(CamoPacksActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
    }

    private static String pick(CamoPacksActivity a, File file) throws Exception {
        // The header button asks for ACTION_OPEN_DOCUMENT; the result is delivered back with the
        // file's Uri, as a document picker would deliver it.
        a.header.findViewById(R.id.button_share_ws_camo_pack).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.intent.getAction());
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        return awaitMessage(a.getString(R.string.msg_importing_camos));
    }

    private static String download(CamoPacksActivity a) throws Exception {
        View button = a.header.findViewById(R.id.camo_packs_download);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        ((ListView) shadowOf(dialog()).getView()).setItemChecked(0, true);
        press(DialogInterface.BUTTON_POSITIVE);
        return awaitMessage(a.getString(R.string.msg_downloading_camos));
    }

    /** The message shown after the busy dialog (busyText). */
    private static String awaitMessage(String busyText) throws Exception {
        // Waits until the dialog shows something other than the busy text, then returns that
        // replacement message.
        await(() -> !busyText.equals(message()));
        return message();
    }

    private void serve(File archive) throws Exception {
        new File(data, "packs").mkdirs();
        // Files.copy with no options throws if the target exists, so serve() can run only once per
        // test.
        Files.copy(archive.toPath(), new File(data, "packs/tiger_stripes.zip").toPath());
    }

    private void write(String dir, String packJson) throws Exception {
        new File(camos, dir).mkdirs();
        Files.writeString(new File(camos, dir + "/pack.json").toPath(), packJson);
    }

    private static View row(CamoPacksActivity a, int position) {
        // Asks the adapter for a new view on every call, with nothing recycled, so each read shows
        // the list's current state.
        return a.list.getAdapter().getView(position, null, a.list);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String summary(CamoPacksActivity a) {
        return text(a.header, R.id.camo_packs_count);
    }

    /** A version 8 IWI holding DXT1 blocks whose pixels alternate between red and blue. */
    private static byte[] iwi(int w, int h) {
        // Width and height are cut down to whole 4×4 blocks of 8 bytes each after a 32-byte
        // header; 8×4 gives 2 blocks and 48 bytes. The sizes are stored as single bytes, so values
        // above 255 do not fit.
        int blocks = (w / 4) * (h / 4);
        byte[] b = new byte[32 + blocks * 8];
        b[0] = 'I'; b[1] = 'W'; b[2] = 'i'; b[3] = 8; b[8] = 0x0B;
        b[10] = (byte) w; b[12] = (byte) h;
        for (int i = 0, off = 32; i < blocks; i++, off += 8) {
            b[off + 1] = (byte) 0xF8;  // colour 0 = 0xF800, colour 1 = 0x001F
            b[off + 2] = 0x1F;
            for (int k = 4; k < 8; k++) b[off + k] = 0x44;
        }
        return b;
    }

    private static Bitmap image(File png) throws Exception {
        return BitmapFactory.decodeStream(Files.newInputStream(png.toPath()));
    }

    private static byte[] png(int w, int h, int colour) {
        // A solid ARGB bitmap compressed to PNG, which is lossless, so every pixel keeps the given
        // colour.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
