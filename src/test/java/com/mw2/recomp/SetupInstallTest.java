package com.mw2.recomp;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import R.*;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.widget.ListView;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;
import server.StandInServer;

/** Setup steps (SetupActivity, SetupState) and installing from a disc image (InstallActivity, ImportTask). */
@RunWith(RobolectricTestRunner.class)
public class SetupInstallTest {
    static File docs;
    private StandInServer server;

    /** The document provider the pickers return Uris of: content://docs/NAME is the file NAME in docs. */
    public static class Docs extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{android.provider.OpenableColumns.SIZE});
            c.addRow(new Object[]{new File(docs, u.getLastPathSegment()).length()});
            return c;
        }
        public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(docs, u.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(Files.createTempDirectory("standin").toFile(), 0, new File(System.getProperty("standin.keystore")));
        System.setProperty("mw2.server", server.baseUrl());
        docs = Files.createTempDirectory("docs").toFile();
        Robolectric.setupContentProvider(Docs.class, "docs");
        DiscVerifier.discHashes = kotlin.collections.MapsKt.emptyMap();
    }

    @After
    public void tearDown() {
        await(() -> DiscVerifier.hashTask == null);
        BuildState.progress = new BuildProgress();
        System.clearProperty("mw2.server");
        server.stop();
    }

    static Uri doc(String name, byte[] bytes) throws Exception {
        TestDiscs.write(docs, name, bytes);
        return Uri.parse("content://docs/" + name);
    }

    static void await(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        ShadowLooper.idleMainLooper();
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Answers the document picker the activity opened last with {@code uri}. */
    static void pick(Activity a, Uri uri) {
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.intent.getAction());
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(uri));
        ShadowLooper.idleMainLooper();
    }

    static Intent started(Activity a, Class<?> screen) {
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; )
            if (i.getComponent().getClassName().equals(screen.getName())) return i;
        throw new AssertionError(screen + " not started");
    }

    static AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    static String text(android.widget.TextView v) { return v.getText().toString(); }

    /** MainActivity opens setup on start; the setup screen, brought to the step its caller wants. */
    static SetupActivity openSetup(MainActivity main) {
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(SetupActivity.class, intent).setup().get();
    }

    @Test
    public void setupTakesAPlayerFromNoGameThroughInstallToReady() throws Exception {
        MainActivity main = AppStartTest.launch();
        assertEquals(main.getString(R.string.status_no_game), text(main.status));
        Intent setupIntent = shadowOf(main).peekNextStartedActivityForResult().intent;
        SetupActivity setup = openSetup(main);
        assertEquals("Step 1 of 4", text(setup.stepText));
        assertEquals(setup.getString(R.string.setup_choose_disc), text(setup.actionButton));

        setup.actionButton.performClick();
        pick(setup, doc("game.iso", TestDiscs.game()));
        await(() -> SetupState.currentStep(setup) == SetupStep.UPDATE);
        setup.actionButton.performClick();
        pick(setup, doc("tu.pkg", new byte[150_000]));
        await(() -> SetupState.currentStep(setup) == SetupStep.BUILD && !setup.patchRunning);
        assertEquals(setup.getString(R.string.setup_install_text), text(setup.statusText));

        setup.actionButton.performClick();
        InstallActivity install = Robolectric.buildActivity(InstallActivity.class, started(setup, InstallActivity.class)).setup().get();
        press(dialog(), BUTTON_POSITIVE);
        await(install::isFinishing);
        File game = new File(setup.prefs.getGamePath());
        assertArrayEquals(TestDiscs.xex("default_mp"), Files.readAllBytes(new File(game, "default_mp.xex").toPath()));
        assertArrayEquals(TestDiscs.xex("default"), Files.readAllBytes(new File(game, "default.xex").toPath()));

        // The BUILD step's outcome (BuildState's job): each title's library.
        for (GameTitle t : GameTitle.titles) TestDiscs.write(new File(setup.getFilesDir(), "builds"), "lib" + t.id + ".so", new byte[1]);
        setup.actionButton.performClick();
        started(setup, DlcActivity.class);
        setup.actionButton.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
        assertTrue(setup.isFinishing());
        shadowOf(main).receiveResult(setupIntent, Activity.RESULT_OK, null);
        assertEquals(main.getString(R.string.status_setup_done), text(main.status));
    }

    @Test
    public void importChecksFreeSpaceAndRefusesUnusableImages() throws Exception {
        MainActivity main = AppStartTest.launch();
        main.repairButton.performClick();
        ListView items = (ListView) shadowOf(dialog()).getView();
        items.performItemClick(null, 0, 0);
        InstallActivity install = Robolectric.buildActivity(InstallActivity.class, started(main, InstallActivity.class)).setup().get();
        File images = new File(install.getExternalFilesDir(null), "images");

        // A document larger than the free space (a sparse file): the free amount is shown, nothing copied.
        Uri huge = doc("huge.iso", new byte[0]);
        try (RandomAccessFile f = new RandomAccessFile(new File(docs, "huge.iso"), "rw")) {
            f.setLength(install.getExternalFilesDir(null).getUsableSpace() + (1L << 30));
        }
        install.choose.performClick();
        pick(install, huge);
        install.begin.performClick();
        press(dialog(), BUTTON_POSITIVE);
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Not enough free space ("));
        assertFalse(install.installing);
        assertFalse(new File(images, "huge.iso").exists());

        // No disc image: refused, another source must be chosen.
        install.choose.performClick();
        pick(install, doc("junk.iso", TestDiscs.notImage()));
        install.begin.performClick();
        press(dialog(), BUTTON_POSITIVE);
        await(() -> !install.installing);
        assertEquals(install.getString(R.string.install_unusable_disc), text(install.sourceText));
        assertFalse(install.begin.isEnabled());

        // An image that opens but is cut short: copied in, then the install fails.
        install.choose.performClick();
        pick(install, doc("cut.iso", TestDiscs.cutShort()));
        install.begin.performClick();
        press(dialog(), BUTTON_POSITIVE);
        await(() -> text(install.progressText).startsWith("Install failed: "));
        assertEquals(install.getString(R.string.install_failed, install.getString(R.string.install_cut_short)), text(install.progressText));

        // An image copied into the game folder is refused.
        install.prefs.setGamePath(install.getExternalFilesDir(null).getPath());
        install.choose.performClick();
        pick(install, doc("game.iso", TestDiscs.game()));
        install.begin.performClick();
        press(dialog(), BUTTON_POSITIVE);
        await(() -> !install.installing && install.sourcePath.isEmpty());
        assertEquals(install.getString(R.string.install_image_in_game_folder), text(install.sourceText));
        assertFalse(install.isFinishing());
    }

    @Test
    public void failedPatchOffersContinueAndRetry() throws Exception {
        new AppPrefs(org.robolectric.RuntimeEnvironment.getApplication()).setDiscImage(
                TestDiscs.write(docs, "game.iso", TestDiscs.game()).getPath());
        SetupActivity setup = openSetup(AppStartTest.launch());
        await(() -> SetupState.currentStep(setup) == SetupStep.UPDATE);
        setup.actionButton.performClick();
        pick(setup, Uri.parse("content://docs/tu.pkg")); // a document that cannot be read (yet)
        await(() -> !setup.patchRunning);
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("The update for mp could not be applied"));

        press(dialog(), BUTTON_NEGATIVE); // continue: mp skipped, sp fails the same way
        await(() -> !setup.patchRunning);
        assertTrue(setup.skipped.contains("mp"));
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("The update for sp could not be applied"));

        doc("tu.pkg", new byte[150_000]);
        press(dialog(), BUTTON_POSITIVE); // retry: stored for sp, mp stays skipped
        await(() -> !setup.patchRunning && SetupState.currentStep(setup) == SetupStep.BUILD);
        assertTrue(LegacyDrivers.hasDriver(setup, "sp"));
        assertFalse(LegacyDrivers.hasDriver(setup, "mp"));
    }

    @Test
    public void setupStateRules() throws Exception {
        AppPrefs prefs = new AppPrefs(org.robolectric.RuntimeEnvironment.getApplication());
        // An image that never gets a verdict (cut short) stays pending: "Waiting for", nothing can be started.
        String cut = TestDiscs.write(docs, "cut.iso", TestDiscs.cutShort()).getPath();
        prefs.setDiscImage(cut);
        MainActivity main = AppStartTest.launch();
        SetupActivity setup = openSetup(main);
        assertEquals("Waiting for " + cut, text(main.status));
        assertEquals("Waiting for " + cut, text(setup.statusText));
        assertFalse(setup.actionButton.isEnabled());
        assertFalse(SetupState.isReady(setup));

        // A whole image that is not the supported disc is named.
        String other = TestDiscs.write(docs, "other.iso", TestDiscs.differing()).getPath();
        prefs.setDiscImage(other);
        await(() -> SetupState.currentDiscSha(setup) == null);
        setup.updateStatus();
        assertEquals(setup.getString(R.string.setup_disc_differs, other), text(setup.statusText));

        // The same image for both discs asks for the second disc (step 1), which is then verified.
        String game = TestDiscs.write(docs, "game.iso", TestDiscs.game()).getPath();
        prefs.setDiscImage(game);
        prefs.setInstallImage(game);
        await(() -> SetupState.currentStep(setup) == SetupStep.SECOND_DISC);
        setup.updateButtons();
        assertEquals(setup.getString(R.string.setup_choose_second_disc), text(setup.actionButton));
        setup.actionButton.performClick();
        pick(setup, doc("install.iso", TestDiscs.install()));
        await(() -> SetupState.currentStep(setup) == SetupStep.UPDATE);
        setup.updateStatus();
        assertEquals("Step 2 of 4", text(setup.stepText));

        // BUILD (step 3) shows the running build's progress; DONE is step 4 and ready.
        TestDiscs.write(LegacyDrivers.folder(setup, "mp"), "tu.pkg", new byte[150_000]);
        TestDiscs.write(new File(setup.getExternalFilesDir(null), "game"), "default_mp.xex", new byte[1]);
        prefs.setGamePath(new File(setup.getExternalFilesDir(null), "game").getPath());
        BuildState.progress = new BuildProgress(BuildStage.COMPILE, 200, 50, 150, true);
        setup.updateStatus();
        assertEquals("Step 3 of 4", text(setup.stepText));
        assertEquals("Compiling 40% about 3 min left", text(setup.statusText));
        for (GameTitle t : GameTitle.titles) TestDiscs.write(new File(setup.getFilesDir(), "builds"), "lib" + t.id + ".so", new byte[1]);
        assertTrue(SetupState.isReady(setup));
        setup.updateStatus();
        assertEquals("Step 4 of 4", text(setup.stepText));
    }

    @Test public void dbg() throws Exception {
        Uri u = doc("game.iso", TestDiscs.game());
        android.content.Context c = org.robolectric.RuntimeEnvironment.getApplication();
        try (java.nio.channels.FileChannel ch = ErrorTextFormatter.openChannel(c, u.toString())) {
            System.out.println("DBG size " + ch.size());
            java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(100);
            System.out.println("DBG read " + ch.read(b, 0x10000) + " " + new String(b.array(), 0, 20));
        } catch (Throwable t) { t.printStackTrace(System.out); }
        AppPrefs prefs = new AppPrefs(c);
        prefs.setDiscImage(u.toString());
        DiscVerifier.verifyDisc(c, prefs, u.toString(), LaunchMode.GAME);
        System.out.println("DBG hashes " + DiscVerifier.discHashes + " " + prefs.read("discHashes"));
    }
}
