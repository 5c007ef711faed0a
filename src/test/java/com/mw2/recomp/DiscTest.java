/*
 * Tests XboxDiscImage parsing, the DiscVerifier hashing pass and the main screen's disc dialogs,
 * on images that TestDiscs writes under the app's files. The pass runs on DiscVerifier.hashTask, a
 * static thread field that is null when the pass is idle. discHashes is static too, so it is
 * cleared before each test, and the @After method waits for the thread to finish so that no pass
 * runs on into the next test. Results are stored in the discHashes preference as tab-separated
 * path, size and match lines.
 */
package com.mw2.recomp;

import static R.ErrorTextFormatter.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import R.*;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Environment;
import java.io.File;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Map;
import kotlin.Pair;
import kotlin.Unit;
import org.junit.*;

/** Disc images, the hashing pass and the main screen's disc checks, on images TestDiscs builds. */
public class DiscTest extends LauncherTest {
    /**
     * The SHA-256 values the pass logs for the supported game disc and the supported install disc.
     */
    static final String GAME_SHA = "d804a5b2be8c3617abdb1e61058bc80fd243de1106fb1c79ba27dec200764b67";
    static final String INSTALL_SHA = "7cd98e568a5c3d88c4f72862778eee694371a3bde4016a067e95f81af266493b";
    private final Application app = app();
    private final AppPrefs prefs = new AppPrefs(app);

    @Before
    public void noHashes() {
        // Static, so without this a previous test's results would carry over.
        DiscVerifier.discHashes = Map.of();
    }

    @After
    public void passEnded() throws Exception {
        await(() -> DiscVerifier.hashTask == null);
    }

    private String disc(String name, byte[] bytes) throws Exception {
        return TestDiscs.write(new File(app.getFilesDir(), "discs"), name, bytes).getPath();
    }

    private void pass() throws Exception {
        DiscVerifier.INSTANCE.start(app);
        await(() -> DiscVerifier.hashTask == null);
    }

    private static XboxDiscImage open(String path) throws Exception {
        return new XboxDiscImage(FileChannel.open(new File(path).toPath()));
    }

    @Test
    public void discImagesTellEditionFilesTitleIdOrFailAsProblems() throws Exception {
        String game = disc("game.iso", TestDiscs.game()), install = disc("in.iso", TestDiscs.install());
        assertTrue(InstallActivity.isUsableDisc(new File(game)));
        assertFalse(InstallActivity.isUsableDisc(new File(install)));
        XboxDiscImage image = open(game);
        assertEquals(LaunchMode.GAME, image.detectEdition());
        assertEquals(Long.valueOf(0x41560817L), image.readXexValue("DEFAULT_MP.XEX"));
        // findPath gives the offset and length; default_mp.xex starts at sector 35 of 2048 bytes,
        // that is at byte 71680.
        assertEquals(new Pair<>(35L * 2048, (long) TestDiscs.xex("default_mp").length), image.findPath("default_mp.xex"));
        XboxDiscImage second = open(install);
        assertEquals(LaunchMode.INSTALL, second.detectEdition());
        // The install.dat length is 22 × 64 = 1408 bytes.
        assertEquals(Long.valueOf(22 * 64), second.findPath("content/0000000000000000/41560817/00000002/pack1/install.dat").getSecond());
        byte[] sp = TestDiscs.xex("default"), root = TestDiscs.folder("default.xex", false, 34, sp.length);
        // An image whose root holds only default.xex is detected as OTHER.
        assertEquals(LaunchMode.OTHER, open(disc("sp.iso", TestDiscs.image(TestDiscs.volume(root), root, sp))).detectEdition());
        // Cut short: it opens, reading past its end is a FatalProblem; so is opening what is no image.
        XboxDiscImage cut = open(disc("cut.iso", TestDiscs.cutShort()));
        // Reading the executable's value from a cut image returns null instead of throwing.
        assertNull(cut.readXexValue("default_mp.xex"));
        assertThrows(FatalProblem.class, () -> cut.readBytes(16, 35L * 2048));
        assertThrows(FatalProblem.class, () -> open(disc("junk.iso", TestDiscs.notImage())));
        image.channel.close();
        // Once the channel is closed, a read fails as an IOProblem, a different type from the
        // FatalProblem a damaged image raises.
        assertThrows(IOProblem.class, () -> image.readBytes(16, 0));
    }

    @Test
    public void mainScreenStartsTheHashPassWhichStoresAndLogsResults() throws Exception {
        String game = disc("game.iso", TestDiscs.differing()), install = disc("install.iso", TestDiscs.install());
        prefs.setDiscImage(game);
        prefs.setInstallImage(install);
        launch();
        await(() -> DiscVerifier.hashTask == null && DiscVerifier.discHashes.size() == 2);
        // One line per chosen image, path, size and match separated by tabs, joined by newlines
        // with no trailing one.
        assertEquals(game + "\t73728\tDIFFERS\n" + install + "\t81920\tSAME", prefs.read("discHashes"));
        assertTrue(GameTitle.MULTIPLAYER.matches(install));
        String log = new String(Files.readAllBytes(new File(app.getFilesDir(), "launcher.log").toPath()));
        assertTrue(log, log.contains("disc image " + install + ": SHA-256 " + INSTALL_SHA + ", the supported disc's\n"));
        assertTrue(log, log.contains("disc image " + game + ": SHA-256 ") && log.contains(", not the supported disc's (" + GAME_SHA + ")\n"));
    }

    @Test
    public void hashPassRestartReuseAndStoredText() throws Exception {
        String game = disc("game.iso", TestDiscs.differing());
        prefs.setDiscImage(game);
        // A result stored for the same size is reused; a start while the pass runs only flags a restart.
        prefs.shared().edit().putString("discHashes", game + "\t73728\tSAME").commit();
        // The two starts run back to back inside a block synchronized on DiscVerifier.INSTANCE;
        // the second must leave hashTask unchanged and set restartRequested instead.
        synchronized (DiscVerifier.INSTANCE) {
            DiscVerifier.INSTANCE.start(app);
            Thread running = DiscVerifier.hashTask;
            DiscVerifier.INSTANCE.start(app);
            assertSame(running, DiscVerifier.hashTask);
            assertTrue(DiscVerifier.restartRequested);
        }
        await(() -> DiscVerifier.hashTask == null);
        // The restart flag has been used up, the stored SAME result for the same size was reused,
        // and no log was written because nothing was hashed.
        assertFalse(DiscVerifier.restartRequested);
        assertEquals(DiscMatch.SAME, DiscVerifier.discHashes.get(game));
        assertFalse(new File(app.getFilesDir(), "launcher.log").exists());
        // Stored for another size: hashed again; only the chosen images' lines are kept.
        prefs.shared().edit().putString("discHashes", game + "\t1\tSAME\n/gone.iso\t5\tSAME").commit();
        // A stored size of 1 does not match the image's 73728 bytes, so the image is hashed again
        // and gives DIFFERS; the /gone.iso line is dropped.
        pass();
        assertEquals(game + "\t73728\tDIFFERS", prefs.read("discHashes"));
        // Malformed lines are dropped; the later line for an image wins.
        assertEquals(Map.of("a.iso", new Pair<>(8192L, DiscMatch.DIFFERS)), DiscVerifier.parseDiscHashes(
                "a.iso\t4096\tSAME\nbad\nb.iso\tx\tSAME\nc.iso\t1\tMAYBE\n\t1\tSAME\nd.iso\t1\tSAME\tx\na.iso\t8192\tDIFFERS"));
    }

    @Test
    public void dirtyDiscReportListsSizesAndMarksTheDiffering() throws Exception {
        prefs.setDiscImage(disc("game.iso", TestDiscs.differing()));
        prefs.setInstallImage(disc("install.iso", TestDiscs.install()));
        pass();
        MainActivity main = launch();
        AlertDialog report = shown("Disc check: game.iso");
        assertSame(report, main.getActiveDialog());
        NumberFormat nf = NumberFormat.getIntegerInstance();
        String title = main.getString(R.string.title_41560817);
        // The report is the files-changed text with the title, the build version formatted for the
        // locale, then one paragraph per image giving its size, with the differing image marked.
        assertEquals(main.getString(R.string.disc_files_changed, title) + " " + main.getString(R.string.disc_build_version, nf.format(131072))
                + "\n\ngame.iso: " + nf.format(73728) + " bytes (differs from the supported disc)\n\ninstall.iso: " + nf.format(81920) + " bytes",
                String.valueOf(shadowOf(report).getMessage()));
        assertEquals(discReportKey(main, prefs), prefs.read("discReport"));
        // Both images the supported discs: said so at the next start.
        report.dismiss();
        // With the game image swapped for the supported disc, the next start reports both discs as
        // the same.
        prefs.setDiscImage(disc("good.iso", TestDiscs.game()));
        pass();
        launch();
        assertEquals(main.getString(R.string.disc_files_same, title), String.valueOf(shadowOf(shown("Disc check: good.iso")).getMessage()));
    }

    @Test
    public void lostDiscCheckNamesTheMissingSource() throws Exception {
        prefs.setGamePath(new File(app.getFilesDir(), "game").getPath());
        prefs.setSourcePath("/sdcard/Download/gone.iso");
        MainActivity main = launch();
        // The source image path no longer exists, so the dialog names it.
        AlertDialog lost = shown("Disc image missing");
        assertSame(lost, main.getActiveDialog());
        assertEquals(main.getString(R.string.lost_disc_named, "/sdcard/Download/gone.iso"), String.valueOf(shadowOf(lost).getMessage()));
    }

    /** setupEnabled is true, so MainActivity's resume never starts kind 1: run here as the resume would. */
    @Test
    public void discSearchFindsImagesInDownloadsAndAppFiles() throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File game = TestDiscs.write(downloads, "mw2.iso", TestDiscs.game());
        TestDiscs.write(downloads, "notes.iso", TestDiscs.notImage());
        // notes.iso is not an image and folder.iso is a directory; neither is returned.
        new File(downloads, "folder.iso").mkdirs();
        MainActivity main = launch();
        File install = TestDiscs.write(main.getExternalFilesDir(null), "install.iso", TestDiscs.install());
        new Thread(() -> new BackgroundTask(main, 1).invoke(), "disc-search").start();
        await(() -> main.getDiscSearchResult() != null);
        // Results list the image in Downloads before the one in the app's external files.
        assertEquals(Arrays.asList(game, install), main.getDiscSearchResult().files);
    }

    @Test
    public void discHelpersFindTheSupportedDiscProbeAndStopHashing() throws Exception {
        DiscEntry disc = findDisc(app, 0x41560817L, true);
        // Joining the hash and the size checks both in one assert.
        assertEquals(INSTALL_SHA + 81920, disc.hash + disc.size);
        assertNull(findDisc(app, 0x41560818L, false));
        String game = disc("game.iso", TestDiscs.game());
        try (FileChannel c = openChannel(app, game)) {
            // The game image probed against the game disc's entry covers it whole; against the
            // install disc's entry, only in part.
            assertEquals(ImageCoverage.WHOLE, probeImage(c, game, findDisc(app, 0x41560817L, false)).coverage());
            assertEquals(ImageCoverage.PARTIAL, probeImage(c, game, disc).coverage());
            // An image no longer chosen is not hashed on.
            assertNull(hashChannel(c, p -> Unit.INSTANCE, new HashProgress(game, prefs)));
        }
        // For a content Uri, the last path segment serves as the display name.
        assertEquals("gone.iso", displayName(app, "content://docs/x/gone.iso"));
    }
}
