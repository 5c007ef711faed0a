/*
 * Tests GPU driver handling. Drivers are folders under Drivers.folder, each with a meta.json and
 * the library it names; the Drivers screen lists, selects and deletes them, and zipped packages
 * can be imported. On resume, the main screen's driver check reports a driver that has gone and
 * offers a better one; a native crash recorded in ApplicationExitInfo, with a protobuf trace,
 * leads to an offer to switch to the system driver. The last test shows the title update step
 * depends on packages in the LegacyDrivers folders. launched() waits for getDriverAutoStarted to
 * turn false, so the check has finished before anything is asserted.
 */
package com.mw2.recomp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import R.*;
import android.app.*;
import android.content.Intent;
import android.net.Uri;
import java.io.*;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.robolectric.*;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.*;

public class DriversTest extends LauncherTest {
    private final Application app = app();
    private final AppPrefs prefs = new AppPrefs(app);

    private static byte[] meta(String name, String version) {
        return ("{\"name\":\"" + name + "\",\"packageVersion\":\"" + version + "\",\"libraryName\":\"libgpu.so\"}").getBytes();
    }

    private File driver(String id, String version) throws IOException {
        // The display name is the id with its first letter upper-cased; the 1572864-byte library
        // is 1.5 × 1048576 bytes, shown as "1.5 MB" in the offer.
        String name = Character.toUpperCase(id.charAt(0)) + id.substring(1);
        File dir = new File(Drivers.folder(app), id);
        dir.mkdirs();
        Files.write(new File(dir, "meta.json").toPath(), meta(name, version));
        Files.write(new File(dir, "libgpu.so").toPath(), new byte[1572864]);
        return dir;
    }

    /** MainActivity started and its driver check on resume done. */
    private static MainActivity launched() throws InterruptedException {
        MainActivity main = launch();
        await(() -> !main.getDriverAutoStarted());
        return main;
    }

    /** The Drivers screen as the main screen's button opens it. */
    private static DriverActivity screen(MainActivity main) {
        opened(main);
        // The button with id map_editor_button is what opens the Drivers screen.
        main.findViewById(R.id.map_editor_button).performClick();
        return Robolectric.buildActivity(DriverActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static void resume(Activity activity) {
        // Pausing and then resuming reruns the activity's resume checks.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(activity);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(activity);
    }

    /** A protobuf message: field number, then a varint, a string or a message. */
    private static byte[] proto(Object... fields) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < fields.length; i += 2) {
            Object value = fields[i + 1];
            // Any other value type falls through to the Integer cast.
            byte[] bytes = value instanceof String ? ((String) value).getBytes() : value instanceof byte[] ? (byte[]) value : null;
            for (long x : new long[] {(Integer) fields[i] << 3 | (bytes == null ? 0 : 2), bytes == null ? (Integer) value : bytes.length}) {
                for (; x >= 0x80; x >>>= 7) out.write((int) (x & 0x7f | 0x80));
                out.write((int) x);
            }
            if (bytes != null) out.write(bytes, 0, bytes.length);
        }
        return out.toByteArray();
    }

    /** The game's last run ended in a native crash in [driver]: its tombstone, [cut] bytes short. */
    private void crash(File driver, int cut) {
        // One frame is in other.so and one is in vkQueueSubmit within the driver's libgpu.so,
        // along with the "loading level" text. The trace is recorded as a native crash of the
        // :game process, cut bytes short.
        byte[] tombstone = proto(6, 42, 10, proto(1, 11, 8, 1), 16, proto(1, 7, 2, proto(4, proto(6, "other.so"))),
                16, proto(1, 42, 2, proto(1, 42, 4, proto(4, "vkQueueSubmit", 6, driver + "/libgpu.so"))), 18, proto(1, "main", 2, proto(6, "loading level")));
        shadowOf(app.getSystemService(ActivityManager.class)).addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                .setProcessName(app.getPackageName() + ":game").setReason(ApplicationExitInfo.REASON_CRASH_NATIVE)
                .setTraceInputStream(new ByteArrayInputStream(tombstone, 0, tombstone.length - cut)).build());
    }

    @Test
    public void driverScreenListsSelectsAndDeletesDrivers() throws Exception {
        File turnip = driver("turnip", "25.0");
        driver("adreno", "24.1");
        new File(Drivers.folder(app), "broken").mkdirs();
        ready();
        MainActivity main = launched();
        DriverActivity screen = screen(main);
        // A folder without meta.json is deleted while the list is built; the system driver comes
        // first, then the drivers by name, and the one in use is marked.
        assertEquals("System driver (in use)|Adreno 24.1|Turnip 25.0", items(screen.list));
        assertFalse(new File(Drivers.folder(app), "broken").exists());
        shadowOf(screen.list).performItemClick(2);
        assertEquals("System driver|Adreno 24.1|Turnip 25.0 (in use)", items(screen.list));
        main.play.performClick(); // the game's engine picks the driver in use
        Robolectric.buildActivity(GameActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        // After play, the native side reports the chosen driver's library path.
        assertEquals("stand-in renderer|" + turnip + "/libgpu.so", NativeBridge.INSTANCE.nativeRendererInfo());

        // A long press on position 1 asks to delete Adreno; confirming removes both its row and
        // its folder.
        screen.list.getOnItemLongClickListener().onItemLongClick(screen.list, null, 1, 1);
        assertEquals("Delete this driver?", message());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("System driver|Turnip 25.0 (in use)", items(screen.list));
        assertFalse(new File(Drivers.folder(app), "adreno").exists());
    }

    /** The import button, then [zip] picked (null: the picker cancelled); the dialog shown last. */
    private String importDriver(DriverActivity screen, Uri zip) throws Exception {
        // The dialog showing beforehand, so a new one can be recognised; a cancelled pick waits
        // for nothing and returns null.
        AlertDialog before = dialog();
        screen.findViewById(R.id.driver_import).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        // A cancelled pick comes back with result code 0 and no data.
        shadowOf(screen).receiveResult(pick, zip == null ? 0 : Activity.RESULT_OK, zip == null ? null : new Intent().setData(zip));
        if (zip != null) await(() -> dialog() != before);
        return dialog() == before ? null : message();
    }

    @Test
    public void importingADriverPackageTellsItsOutcome() throws Exception {
        DriverActivity screen = screen(launched());
        byte[] meta = meta("Freedreno", "25.1"), pkg = zip("pkg/meta.json", meta, "pkg/libgpu.so", new byte[100]);
        Uri doc = Uri.parse("content://com.android.providers.downloads.documents/document/msf%3A1000018"); // a Downloads pick
        // The content Uri's bytes come from the package, and its name from the cursor as
        // freedreno.zip.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(doc, () -> new ByteArrayInputStream(pkg));
        shadowOf(app.getContentResolver()).setCursor(doc, new BaseCursor() {
            public boolean moveToFirst() { return true; }
            public String getString(int column) { return "freedreno.zip"; }
            public void close() {}
        });
        assertEquals("Freedreno is installed.", importDriver(screen, doc));
        assertEquals("System driver (in use)|Freedreno 25.1", items(screen.list));
        // The same package picked again as a file named freedreno.zip is refused as already
        // installed.
        assertEquals("The driver could not be imported: A driver named freedreno is already installed.",
                importDriver(screen, Uri.fromFile(TestDiscs.write(app.getCacheDir(), "freedreno.zip", pkg))));
        assertEquals("The driver could not be imported: The package holds no usable driver (meta.json and its library).",
                importDriver(screen, Uri.fromFile(TestDiscs.write(app.getCacheDir(), "junk.zip", zip("pkg/meta.json", meta)))));
        assertFalse(new File(Drivers.folder(app), "junk").exists());
        assertNull(importDriver(screen, null));
    }

    @Test
    public void driverCheckShowsTheNoticeOnceAndOffersTheNewerDriver() throws Exception {
        File gone = driver("adreno", "9.0"); // the chosen driver, its files deleted before this start
        Drivers.select(prefs, Drivers.read(gone));
        new File(gone, "libgpu.so").delete();
        File turnip = driver("turnip", "25.0");
        MainActivity main = launched();
        AlertDialog offer = dialog();
        assertEquals("Turnip (1.5 MB) is installed and suits your GPU. Use it?", message(offer));
        assertEquals("Use it", t(offer.getButton(AlertDialog.BUTTON_POSITIVE)));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        await(() -> !main.getDriverAutoStarted());
        // Until the offer is answered, the driver setting is empty: the lost driver is not used.
        assertEquals("", prefs.driverDir());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> !main.getDriverAutoStarted() && dialog() != offer);
        assertEquals("Turnip is now the graphics driver.", message());
        assertEquals(turnip.getPath(), prefs.driverDir());
        // The notice about the lost driver is shown exactly once, even though launched() was
        // awaited more than once.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> message(d).equals("The driver adreno is gone, so the game uses the system driver.")).count());
    }

    @Test
    public void driverCrashOffersTheRescueThatIsKeptOrTaken() throws Exception {
        File turnip = driver("turnip", "25.0");
        Drivers.select(prefs, Drivers.read(turnip));
        crash(turnip, 0);
        launched();
        AlertDialog rescue = dialog();
        assertEquals("The driver Turnip crashed the game. Switch to System driver?", message(rescue));
        // The neutral button keeps the rescue open and shows a second dialog over it.
        press(rescue.getButton(AlertDialog.BUTTON_NEUTRAL));
        assertTrue(rescue.isShowing());
        assertNotSame(rescue, dialog());
        rescue.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Keeping the driver stores its id and version, as turnip:25.0.
        await(() -> "turnip:25.0".equals(prefs.shared().getString("driverRescueKept", "")));
        crash(turnip, 0);
        // A further crash with the kept driver and version shows no rescue.
        launched();
        prefs.shared().edit().putString("driverRescueKept", "").commit();
        // With the kept value cleared, a trace cut 3 bytes short still shows no rescue, so only
        // one dialog titled Driver problem appears in all.
        crash(turnip, 3);
        launched();
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> "Driver problem".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))).count());
        crash(turnip, 0);
        launched();
        // Taking the rescue selects the system driver, and the driver's status records the crash
        // as a failure.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> prefs.shared().getBoolean("driverEnabled", false) && prefs.driverDir().isEmpty());
        assertEquals("fail: crashed the game with a memory fault after loading level", prefs.shared().getString("driverStatus.turnip", ""));
        assertTrue(new String(Files.readAllBytes(new File(app.getFilesDir(), "launcher.log").toPath()))
                .contains("driver: the player takes the recommended System driver over turnip"));
    }

    @Test
    public void updatePackagesDecideWhetherTheUpdateStepIsDone() throws Exception {
        File image = new File(app.getFilesDir(), "mw2.iso");
        // 1000 zero bytes, with a stored SAME result for that size, so the pass treats the image
        // as the supported disc without hashing.
        Files.write(image.toPath(), new byte[1000]);
        prefs.setDiscImage(image.getPath());
        prefs.shared().edit().putString("discHashes", image + "\t1000\tSAME").commit();
        MainActivity main = launched();
        assertEquals("The title update is needed", main.status.getText().toString());
        for (String title : new String[] {"mp", "sp"}) LegacyDrivers.folder(app, title).mkdirs();
        // A 100001-byte mp package clears the update-needed status on the next resume.
        Files.write(new File(LegacyDrivers.folder(app, "mp"), "tu.pkg").toPath(), new byte[100001]);
        resume(main);
        assertNotEquals("The title update is needed", main.status.getText().toString());
        // A 10-byte sp package brings the update-needed status back.
        Files.write(new File(LegacyDrivers.folder(app, "sp"), "tu.pkg").toPath(), new byte[10]);
        resume(main);
        assertEquals("The title update is needed", main.status.getText().toString());
    }
}
