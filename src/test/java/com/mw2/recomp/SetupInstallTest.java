package com.mw2.recomp;

import static android.content.DialogInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import R.*;
import android.app.Activity;
import android.content.*;
import android.database.*;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.widget.*;
import java.io.*;
import java.nio.file.Files;
import org.junit.*;
import org.robolectric.*;

/** Setup steps (SetupActivity, SetupState) and installing from a disc image (InstallActivity, ImportTask). */
public class SetupInstallTest extends LauncherTest {
    static File docs;

    /** The documents the pickers return: content://docs/NAME is the file NAME in docs. */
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
        docs = Files.createTempDirectory("docs").toFile();
        Robolectric.setupContentProvider(Docs.class, "docs");
        await(() -> DiscVerifier.hashTask == null);
        DiscVerifier.discHashes = kotlin.collections.MapsKt.emptyMap();
    }

    @After
    public void tearDown() throws Exception {
        await(() -> DiscVerifier.hashTask == null);
        BuildState.progress = new BuildProgress();
    }

    static Uri doc(String name, byte[] bytes) throws IOException {
        TestDiscs.write(docs, name, bytes);
        return Uri.parse("content://docs/" + name);
    }

    /** Clicks a button that opens a document picker, and picks uri. */
    static void pick(Activity a, Button opens, Uri uri) {
        opens.performClick();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** Picks uri on the install screen, begins and confirms the copy. */
    static void install(InstallActivity install, Uri uri) {
        pick(install, install.choose, uri);
        install.begin.performClick();
        press(BUTTON_POSITIVE);
    }

    static Intent started(Activity a, Class<?> screen) {
        Intent i;
        while (!(i = shadowOf(a).getNextStartedActivity()).getComponent().getClassName().equals(screen.getName())) ;
        return i;
    }

    /** What the BUILD step (BuildState's job) leaves. */
    static void built(Context c) throws IOException {
        for (GameTitle t : GameTitle.titles) TestDiscs.write(new File(c.getFilesDir(), "builds"), "lib" + t.id + ".so", new byte[1]);
    }

    static SetupActivity openedSetup(MainActivity main) {
        return Robolectric.buildActivity(SetupActivity.class, shadowOf(main).peekNextStartedActivityForResult().intent).setup().get();
    }

    @Test
    public void setupTakesAPlayerFromNoGameThroughInstallToReady() throws Exception {
        MainActivity main = launch();
        assertEquals(main.getString(R.string.status_no_game), t(main.status));
        Intent opened = shadowOf(main).peekNextStartedActivityForResult().intent;
        SetupActivity setup = openedSetup(main);
        assertEquals("Step 1 of 4", t(setup.stepText));
        pick(setup, setup.actionButton, doc("game.iso", TestDiscs.game()));
        await(() -> SetupState.currentStep(setup) == SetupStep.SECOND_DISC);
        pick(setup, setup.actionButton, doc("install.iso", TestDiscs.install()));
        await(() -> SetupState.currentStep(setup) == SetupStep.UPDATE);
        // A package too small to be a title update is refused and asked for again; a right one replaces what was stored.
        TestDiscs.write(LegacyDrivers.folder(setup, "mp"), "old.pkg", new byte[1]);
        pick(setup, setup.actionButton, doc("bad.pkg", new byte[100_000]));
        await(() -> !setup.patchRunning);
        assertEquals(s(R.string.setup_patch_refused, "bad.pkg"), t(setup.statusText));
        pick(setup, setup.actionButton, doc("tu.pkg", new byte[150_000]));
        await(() -> !setup.patchRunning && SetupState.currentStep(setup) == SetupStep.BUILD);
        assertEquals(setup.getString(R.string.setup_install_text), t(setup.statusText));

        setup.actionButton.performClick();
        InstallActivity install = Robolectric.buildActivity(InstallActivity.class, started(setup, InstallActivity.class)).setup().get();
        press(BUTTON_POSITIVE);
        await(install::isFinishing);
        for (String name : new String[]{"default", "default_mp"})
            assertArrayEquals(TestDiscs.xex(name), Files.readAllBytes(new File(setup.prefs.gamePath(), name + ".xex").toPath()));

        built(setup);
        setup.actionButton.performClick();
        // The install disc's content folder is where the DLC screen finds its packs.
        assertEquals("pack1", items(Robolectric.buildActivity(DlcActivity.class, started(setup, DlcActivity.class)).setup().get().list));
        setup.actionButton.performClick();
        assertTrue(setup.isFinishing());
        shadowOf(main).receiveResult(opened, shadowOf(setup).getResultCode(), null);
        assertEquals(main.getString(R.string.status_setup_done), t(main.status));
    }

    @Test
    public void importChecksFreeSpaceAndRefusesUnusableImages() throws Exception {
        MainActivity main = launch();
        press(main.repairButton);
        pick(0);
        InstallActivity install = Robolectric.buildActivity(InstallActivity.class, started(main, InstallActivity.class)).setup().get();
        File storage = install.getExternalFilesDir(null);

        // A document (sparse file) larger than the free space: the free amount is shown, nothing copied.
        Uri huge = doc("huge.iso", new byte[0]);
        try (RandomAccessFile f = new RandomAccessFile(new File(docs, "huge.iso"), "rw")) {
            f.setLength(storage.getUsableSpace() + (1L << 30));
        }
        install(install, huge);
        assertTrue(message(), message().startsWith("Not enough free space ("));
        assertFalse(install.installing || new File(storage, "images/huge.iso").exists());

        install(install, doc("junk.iso", TestDiscs.notImage()));
        await(() -> !install.installing);
        assertEquals(install.getString(R.string.install_unusable_disc), t(install.sourceText));
        assertFalse(install.begin.isEnabled());

        // An image with another hash is recorded, verified and reported, not installed.
        install(install, doc("bad.iso", TestDiscs.differing()));
        await(() -> t(install.progressText).startsWith("Install failed"));
        assertEquals(install.getString(R.string.install_failed, s(R.string.setup_disc_differs, "bad.iso")), message());
        assertFalse(new File(storage, "game").exists() || !install.prefs.gameImage().endsWith("bad.iso"));

        // An image that opens but is cut short: copied in, then the install fails.
        install(install, doc("cut.iso", TestDiscs.cutShort()));
        await(() -> t(install.progressText).startsWith("Install failed"));
        assertEquals(install.getString(R.string.install_failed, install.getString(R.string.install_cut_short)), message());

        // A copy that lands inside the game folder is refused.
        install.prefs.setGamePath(storage.getPath());
        install(install, doc("game.iso", TestDiscs.game()));
        await(() -> !install.installing && install.sourcePath.isEmpty());
        assertEquals(install.getString(R.string.install_image_in_game_folder), t(install.sourceText));
        assertFalse(install.isFinishing());
    }

    @Test
    public void failedPatchOffersContinueAndRetry() throws Exception {
        new AppPrefs(app()).setDiscImage(TestDiscs.write(docs, "game.iso", TestDiscs.game()).getPath());
        new AppPrefs(app()).setPatchedImage("content://docs/tu.pkg"); // as Settings stores it; not readable (yet)
        SetupActivity setup = openedSetup(launch());
        await(() -> SetupState.currentStep(setup) == SetupStep.UPDATE);
        press(setup.actionButton);
        await(() -> !setup.patchRunning);
        assertTrue(message(), message().startsWith("The update for mp could not be applied"));

        press(BUTTON_NEGATIVE); // continue: mp is skipped, sp fails the same way
        await(() -> !setup.patchRunning);
        assertTrue(message(), message().startsWith("The update for sp could not be applied"));

        doc("tu.pkg", new byte[150_000]);
        press(BUTTON_POSITIVE); // retry: stored for sp, mp stays skipped
        await(() -> !setup.patchRunning && SetupState.currentStep(setup) == SetupStep.BUILD);
        assertTrue(LegacyDrivers.hasDriver(setup, "sp"));
        assertFalse(LegacyDrivers.hasDriver(setup, "mp"));
    }

    @Test
    public void setupStateRules() throws Exception {
        AppPrefs prefs = new AppPrefs(app());
        // An image that never gets a verdict (cut short) stays pending: "Waiting for", another can be picked.
        String cut = TestDiscs.write(docs, "cut.iso", TestDiscs.cutShort()).getPath();
        prefs.setDiscImage(cut);
        SetupActivity setup = openedSetup(launch());
        assertEquals("Waiting for " + cut, t(setup.statusText));
        assertTrue(setup.actionButton.isEnabled() && !SetupState.isReady(setup));

        // The game disc picked is the second disc too until another is picked (step 1); a wrong one is reported.
        pick(setup, setup.actionButton, doc("game.iso", TestDiscs.game()));
        await(() -> SetupState.currentStep(setup) == SetupStep.SECOND_DISC);
        byte[] wrong = TestDiscs.install();
        wrong[wrong.length - 1] ^= 1;
        pick(setup, setup.actionButton, doc("wrong.iso", wrong));
        await(() -> DiscVerifier.hashTask == null);
        setup.updateStatus();
        assertEquals(s(R.string.setup_disc_differs, "wrong.iso"), t(setup.statusText));
        pick(setup, setup.actionButton, doc("install.iso", TestDiscs.install()));
        await(() -> SetupState.currentStep(setup) == SetupStep.UPDATE);
        setup.updateStatus();
        assertEquals("Step 2 of 4", t(setup.stepText));

        // BUILD (step 3) shows the running build's progress; then DLC is step 4 and setup is ready.
        TestDiscs.write(LegacyDrivers.folder(setup, "mp"), "tu.pkg", new byte[150_000]);
        File dir = TestDiscs.write(new File(setup.getExternalFilesDir(null), "game"), "default_mp.xex", new byte[1]).getParentFile();
        prefs.setGamePath(dir.getPath());
        // With no toolchain the build asks for one.
        press(setup.actionButton);
        BuildActivity build = Robolectric.buildActivity(BuildActivity.class, started(setup, BuildActivity.class)).setup().get();
        build.start.performClick();
        Robolectric.buildService(GameBuildService.class, shadowOf(app()).getNextStartedService()).create().startCommand(0, 1);
        await("game-build");
        build.refresh();
        assertEquals(s(R.string.build_prompt_toolchain), message());
        BuildState.progress = new BuildProgress(BuildStage.COMPILE, 200, 50, 150, true);
        setup.updateStatus();
        assertEquals("Step 3 of 4", t(setup.stepText));
        assertEquals("Compiling 40% about 3 min left", t(setup.statusText));
        built(setup);
        assertTrue(SetupState.isReady(setup));
        setup.updateStatus();
        assertEquals("Step 4 of 4", t(setup.stepText));
    }
}
