package com.mw2.recomp;

import R.AppPrefs;
import R.BuildState;
import R.DiscMatch;
import R.DiscVerifier;
import R.ErrorTextFormatter;
import R.GameTitle;
import R.LegacyDrivers;
import R.PatchFailure;
import R.SetupState;
import R.SetupStep;
import R.UiTask;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import kotlin.Unit;
import kotlin.concurrent.ThreadsKt;
import kotlin.jvm.internal.Ref;

/**
 * Walks the player through the SetupState steps: the disc image, the second disc, the title update
 * (stored by the patch job), the install and build of the game, and the DLC. advance() acts on the
 * current step; the screen returns RESULT_OK to MainActivity once setup is done.
 */
public final class SetupActivity extends AppCompatActivity {
    public static final int initialFlag = 0;

    public AppPrefs prefs;
    public TextView stepText;
    public TextView statusText;
    public Button actionButton;

    /** The patch job: it stores the chosen title update package for each title not skipped. */
    public Thread patchJob;
    public boolean patchRunning;
    /** What the last patch job reports when it stored nothing; null otherwise. */
    public String patchResult;
    /** The chosen title update package and the titles the job passes over, kept for Retry. */
    public Uri patchSource;
    public Set<String> skipped = new HashSet<>();

    public final Handler handler = new Handler(Looper.getMainLooper());

    /** Verification and the build run in the background, so the screen follows them once a second. */
    public final Runnable refresher = new Runnable() {
        @Override
        public void run() {
            updateStatus();
            updateButtons();
            handler.postDelayed(this, 1000);
        }
    };

    public final ActivityResultLauncher<String[]> discPicker = registerForActivityResult(
            new ActivityResultContracts.OpenDocument(), uri -> onPicked(uri, SetupStep.DISC));
    public final ActivityResultLauncher<String[]> secondDiscPicker = registerForActivityResult(
            new ActivityResultContracts.OpenDocument(), uri -> onPicked(uri, SetupStep.SECOND_DISC));
    public final ActivityResultLauncher<String[]> patchPicker = registerForActivityResult(
            new ActivityResultContracts.OpenDocument(), uri -> onPicked(uri, SetupStep.UPDATE));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new AppPrefs(this);
        setContentView(R.layout.setup);
        stepText = findViewById(R.id.setup_step_text);
        statusText = findViewById(R.id.setup_status);
        actionButton = findViewById(R.id.setup_action);
        actionButton.setOnClickListener(v -> advance());
        // A patched image chosen in Settings is the UPDATE step's package until it is refused.
        String patched = prefs.read("patchedImage");
        patchSource = patched.isEmpty() ? null : Uri.parse(patched);
        findViewById(R.id.setup_close).setOnClickListener(v -> finish());
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.post(refresher);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(refresher);
        super.onPause();
    }

    /** Whether the game's files still have to be copied from the disc into the game folder. */
    public boolean needsInstall() {
        return !GameTitle.allGames.get(0).isInstalledAt(prefs.gamePath());
    }

    /** Acts on the current step: picks what it needs, runs the patch again, installs, builds or finishes. */
    public final void advance() {
        SetupStep step = SetupState.currentStep(this);
        switch (step) {
            case DISC:
                discPicker.launch(new String[]{"*/*"});
                return;
            case SECOND_DISC:
                secondDiscPicker.launch(new String[]{"*/*"});
                return;
            case UPDATE:
                if (patchSource == null) {
                    patchPicker.launch(new String[]{"*/*"});
                } else {
                    startPatch(skipped);
                }
                return;
            default:
                break;
        }
        if (needsInstall()) {
            Intent intent = new Intent(this, InstallActivity.class);
            intent.putExtra("title", GameTitle.allGames.get(0).name());
            intent.putExtra("initial_path", prefs.gameImage());
            intent.putExtra("auto_start", true);
            startActivity(intent);
        } else if (step == SetupStep.BUILD) {
            startActivity(new Intent(this, BuildActivity.class));
        } else if (step == SetupStep.DLC) {
            // The DLC step is offered once: after it, setup counts as finished.
            prefs.shared().edit().putBoolean("setupFinished", true).apply();
            startActivity(new Intent(this, DlcActivity.class));
        } else {
            setResult(RESULT_OK);
            finish();
        }
    }

    /** Stores a picked document for its step; an image is verified at once. */
    public void onPicked(Uri uri, SetupStep step) {
        if (uri == null) {
            return;
        }
        // A picked document stays readable after a restart only with a persisted grant; a
        // provider that grants none is still readable while the app runs.
        try {
            getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException ignored) {
        }
        if (step == SetupStep.UPDATE) {
            patchSource = uri;
            startPatch(new HashSet<>());
            return;
        }
        if (step == SetupStep.DISC) {
            prefs.setDiscImage(uri.toString());
        }
        // The install location names the game image until a distinct second disc is picked.
        prefs.setInstallImage(uri.toString());
        DiscVerifier.INSTANCE.start(this);
        updateStatus();
        updateButtons();
    }

    /**
     * Runs the patch job on the "patch" thread: the chosen package is stored for each title not in
     * skipped; the first failure stops it. UiTask kind 3 reports back.
     */
    public final void startPatch(Set<String> skipped) {
        this.skipped = skipped;
        Uri source = patchSource;
        String name = ErrorTextFormatter.displayName(this, source.toString());
        String fileName = name.substring(name.lastIndexOf('/') + 1);
        patchRunning = true;
        patchResult = null;
        updateStatus();
        updateButtons();
        patchJob = ThreadsKt.thread(true, true, null, "patch", -1, () -> {
            Ref.ObjectRef<PatchFailure> failure = new Ref.ObjectRef<>();
            String refused = null;
            int stored = 0;
            for (GameTitle title : GameTitle.gameTitles) {
                if (skipped.contains(title.path)) {
                    continue;
                }
                try (InputStream in = getContentResolver().openInputStream(source)) {
                    if (in == null) {
                        throw new IOException(getString(R.string.install_unreadable));
                    }
                    if (LegacyDrivers.store(this, title.path, fileName, in) == null) {
                        refused = getString(R.string.setup_patch_refused, fileName);
                        break;
                    }
                    stored++;
                } catch (IOException | SecurityException e) {
                    failure.element = new PatchFailure(title.path, e.getMessage() != null ? e.getMessage() : e.toString());
                    break;
                }
            }
            String result = refused != null ? refused
                    : failure.element == null && stored == 0 ? getString(R.string.setup_patch_nothing) : null;
            // A refused package is no longer the step's source: the next action asks for another.
            if (refused != null) {
                patchSource = null;
            }
            runOnUiThread(new UiTask(this, result, failure, skipped, 3));
            return Unit.INSTANCE;
        });
    }

    /** Shows the step number and what the current step waits for. */
    public final void updateStatus() {
        SetupStep step = SetupState.currentStep(this);
        String pending = SetupState.currentDiscSha(this);
        stepText.setText(getString(R.string.setup_step, SetupState.stepNumber(step), SetupState.STEP_COUNT));
        String text;
        if (pending != null) {
            text = getString(R.string.waiting_for, ErrorTextFormatter.displayName(this, pending));
        } else if (patchRunning) {
            text = getString(R.string.status_patching);
        } else if (patchResult != null) {
            text = patchResult;
        } else if (step == SetupStep.DISC || step == SetupStep.SECOND_DISC) {
            String image = step == SetupStep.DISC ? prefs.gameImage() : prefs.installImage();
            text = DiscVerifier.discHashes.get(image) == DiscMatch.DIFFERS
                    ? getString(R.string.setup_disc_differs, ErrorTextFormatter.displayName(this, image))
                    : getString(step == SetupStep.DISC ? R.string.status_no_game : R.string.status_second_disc);
        } else if (step == SetupStep.UPDATE) {
            text = getString(R.string.status_update);
        } else if (needsInstall()) {
            text = getString(R.string.setup_install_text);
        } else if (step == SetupStep.BUILD) {
            text = BuildState.progress.running ? SetupState.progressText(this, BuildState.progress)
                    : getString(R.string.setup_build_text);
        } else if (step == SetupStep.DLC) {
            text = getString(R.string.setup_dlc_text);
        } else {
            text = getString(R.string.status_setup_done);
        }
        statusText.setText(text);
    }

    /**
     * Names the action of the current step; nothing can be started while the patch runs. While an
     * image is verified the step is DISC or SECOND_DISC, whose picker stays open for another file.
     */
    public final void updateButtons() {
        SetupStep step = SetupState.currentStep(this);
        int label;
        if (step == SetupStep.DISC) {
            label = R.string.setup_choose_disc;
        } else if (step == SetupStep.SECOND_DISC) {
            label = R.string.setup_choose_second_disc;
        } else if (step == SetupStep.UPDATE) {
            label = patchSource == null ? R.string.setup_choose_update : R.string.retry;
        } else if (needsInstall()) {
            label = R.string.install;
        } else if (step == SetupStep.BUILD) {
            label = R.string.setup_build;
        } else if (step == SetupStep.DLC) {
            label = R.string.setup_dlc;
        } else {
            label = R.string.setup_finish;
        }
        actionButton.setText(label);
        actionButton.setEnabled(!patchRunning);
    }
}
