/*
 * Works out setup wizard state from prefs and from static state in GameTitle, Platform,
 * DriverStatus and BuildFlags. currentStep checks conditions in a fixed order and returns the
 * first unmet step. stepNumber and STEP_COUNT give that step's position. progressPercent and
 * progressText turn a BuildProgress into a percentage and a label. buildMessage maps known numeric
 * ids to string resources and gives null for the rest.
 */
package R;

import android.content.Context;
import android.content.ContextWrapper;

import java.util.ArrayList;
import java.util.List;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

/**
 * Works out which setup step the app is on and how far it has got.
 */
public final class SetupState {

    public static final boolean ENABLED;
    public static final int STEP_COUNT;

    static {
        GameTitle.Companion.getClass();
        ENABLED = GameTitle.setupEnabled;
        int state = Platform.state;
        // Total step count: 2 base steps plus one each for DLC and drivers. With both present this
        // is 4, the value stepNumber gives DONE.
        STEP_COUNT = 2 + (Platform.hasDlc ? 1 : 0) + (DriverStatus.hasDrivers ? 1 : 0);
    }

    /** Whether every known title is installed; always true when the build flags are off. */
    public static boolean hasAllDiscs(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "context");
        if (!BuildFlags.enabled) {
            return true;
        }
        GameTitle.Companion.getClass();
        ArrayList<GameTitle> games = GameTitle.titles;
        if (games != null) {
            if (games.isEmpty()) {
                return true;
            }
        }
        for (GameTitle game : games) {
            boolean flags = BuildFlags.enabled;
            if (!BuildFlags.isInstalled(ctx, game.id)) {
                return false;
            }
        }
        return true;
    }

    public static boolean isReady(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");

        // Checks the same conditions as the second to fourth checks of currentStep, in the same
        // order.
        if (!needsSecondDisc(context, currentDiscSha(context))) {
            return false;
        }

        if (!isPatchReady(context)) {
            return false;
        }

        return hasAllDiscs(context);
    }

    /**
     * True only when the disc matches every title, the installed and second-disc hashes differ by
     * samePath, no current disc sha was found and the second disc is not known to differ.
     */
    public static boolean needsSecondDisc(Context ctx, String hash) {
        // Reads from a fresh AppPrefs over the given context.
        AppPrefs prefs = new AppPrefs(ctx);
        if (!hasMatchingDisc(ctx)) {
            return false;
        }
        PathMatcher companion = GameTitle.Companion;
        String disc = prefs.gameImage();
        String second = prefs.installImage();
        companion.getClass();
        return !PathMatcher.samePath(disc, second) && hash == null && DiscVerifier.discHashes.get(second) != DiscMatch.DIFFERS;
    }

    /** Whether every known title accepts the installed disc hash. */
    public static boolean hasMatchingDisc(Context ctx) {
        AppPrefs prefs = new AppPrefs(ctx);
        String disc = prefs.gameImage();
        GameTitle.Companion.getClass();
        ArrayList<GameTitle> games = GameTitle.titles;
        if (games != null) {
            // An empty title list counts as a match.
            if (games.isEmpty()) {
                return true;
            }
        }
        for (GameTitle candidate : games) {
            if (!candidate.matches(disc)) {
                return false;
            }
        }
        return true;
    }

    public static String buildMessage(Context ctx, Long disc) {
        Integer id;
        // Only six exact ids map to a resource. Null or any other value returns null.
        if (disc == null || disc.longValue() != 1096157207) {
            if (disc == null || disc.longValue() != 1096157387) {
                if (disc == null || disc.longValue() != 1096157158) {
                    if (disc == null || disc.longValue() != 1096157212) {
                        if (disc == null || disc.longValue() != 1096157460) {
                            id = disc != null ? disc.longValue() == 1096157469 ? 2131689802 : null : null;
                        } else {
                            id = 2131689801;
                        }
                    } else {
                        id = 2131689817;
                    }
                } else {
                    id = 2131689803;
                }
            } else {
                id = 2131689815;
            }
        } else {
            id = 2131689814;
        }
        if (id != null) {
            return ctx.getString(id.intValue());
        }
        return null;
    }

    public static String currentMessage(Context ctx) {
        GameTitle.Companion.getClass();
        return buildMessage(ctx, GameTitle.currentId);
    }

    public static String currentDiscSha(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        AppPrefs prefs = new AppPrefs(context);

        // Checks the game image first, then the install image, skipping empty values. It returns
        // the first one whose readDiscSha result is null, and null when none qualify.
        Iterable shas = CollectionsKt.listOf(new String[]{prefs.gameImage(), prefs.installImage()});
        for (Object item : shas) {
            String sha = (String) item;
            if (sha.length() > 0) {
                byte[] magic = XboxDiscImage.MAGIC;
                String mounted = ErrorTextFormatter.readDiscSha(context, sha);
                ErrorTextFormatter.verifyHash(mounted);
                if (mounted == null) {
                    return sha;
                }
            }
        }
        return null;
    }

    /** The step number a setup step counts as, out of STEP_COUNT. */
    public static int stepNumber(SetupStep step) {
        int dlc = Platform.hasDlc ? 1 : 0;
        int driver = DriverStatus.hasDrivers ? 1 : 0;

        // Returns a step number, not a percentage. With drivers and DLC: DISC 1, UPDATE 2, BUILD
        // 3, DONE 4, matching STEP_COUNT.
        switch (step) {
            case DISC:
                return 1;
            case SECOND_DISC:
                // SECOND_DISC counts as the same position as DISC.
                return 1;
            case UPDATE:
                return 2;
            case BUILD:
                // With drivers, BUILD is 3. Without them it is 2, the same as UPDATE.
                return driver != 0 ? 3 : 2;
            case DLC:
            case DONE:
                return 2 + driver + dlc;
        }
        throw new NoWhenBranchMatchedException();
    }

    public static int progressPercent(BuildProgress y) {
        Intrinsics.checkNotNullParameter(y, "progress");
        // Each stage fills a fixed band. Stage 0 gives 0, stage 2 gives 0–8, stage 1 gives 8–12 (0
        // when total ≤ 0), stage 3 gives 12–22, stage 4 gives 22–97, and stage 5 gives 98.
        switch (y.stage.ordinal()) {
            case 0:
                return 0;
            case 1:
                if (y.total <= 0) {
                    return 0;
                }
                return scaledProgress(y, 8, 12);
            case 2:
                return scaledProgress(y, 0, 8);
            case 3:
                return scaledProgress(y, 12, 22);
            case 4:
                return scaledProgress(y, 22, 97);
            case 5:
                return 98;
        }
        throw new NoWhenBranchMatchedException();
    }

    public static final int scaledProgress(BuildProgress y, int base, int ceiling) {
        int total = y.total;
        if (total <= 0) {
            return base;
        }
        // done is clamped into [0, total] and the result uses floor division. For example, base
        // 22, ceiling 97, done 50 and total 200 give 50*75/200 = 18, so 40.
        int done = RangesKt.coerceIn(y.done, 0, total);
        // The product stays within int range only while done times the span is below 2^31. For
        // span 75, that means done below about 28.6 million.
        int scaled = done * (ceiling - base);
        return base + scaled / y.total;
    }

    public static String progressText(ContextWrapper ctx, BuildProgress y) {
        Intrinsics.checkNotNullParameter(y, "progress");
        String s;
        switch (y.stage.ordinal()) {
            case 0:
                s = ctx.getString(2131690087);
                Intrinsics.checkNotNullExpressionValue(s, "getString(...)");
                return s;
            case 1:
            case 3:
                s = ctx.getString(2131690082);
                Intrinsics.checkNotNullExpressionValue(s, "getString(...)");
                return s;
            case 2:
                s = ctx.getString(2131690088, new Object[]{Integer.valueOf(y.done), Integer.valueOf(y.total)});
                Intrinsics.checkNotNullExpressionValue(s, "getString(...)");
                return s;
            case 4:
                String a = ctx.getString(2131690081, new Object[]{Integer.valueOf(progressPercent(y))});
                long eta = y.etaSeconds;
                // A negative eta gives one text, and under 90 seconds gives another. Otherwise it
                // shows whole minutes rounded to the nearest: eta 100 gives (100+30)/60 = 2, and
                // eta 150 gives 3.
                String tail = eta < 0 ? ctx.getString(2131690078)
                        : eta < 90 ? ctx.getString(2131690077)
                        : ctx.getString(2131690076, Long.valueOf((eta + 30) / 60));
                return a + " " + tail;
            case 5:
                s = ctx.getString(2131690071);
                Intrinsics.checkNotNullExpressionValue(s, "getString(...)");
                return s;
        }
        throw new NoWhenBranchMatchedException();
    }

    public static SetupStep currentStep(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "context");
        AppPrefs prefs = new AppPrefs(ctx);
        String sha = currentDiscSha(ctx);

        // DISC is also returned when the found value equals the game image, so a game image with a
        // null readDiscSha keeps the wizard on DISC.
        if (!hasMatchingDisc(ctx) || (sha != null && sha.equals(prefs.gameImage()))) {
            return SetupStep.DISC;
        } else if (!needsSecondDisc(ctx, sha)) {
            return SetupStep.SECOND_DISC;
        } else if (!isPatchReady(ctx)) {
            return SetupStep.UPDATE;
        } else if (!hasAllDiscs(ctx)) {
            return SetupStep.BUILD;
        } else if (!prefs.shared().getBoolean("setupFinished", false)) {
            return Platform.hasDlc ? SetupStep.DLC : SetupStep.DONE;
        } else {
            return SetupStep.DONE;
        }
    }

    /** Whether no driver work is pending; always true where drivers are not in use. */
    public static boolean isPatchReady(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "context");
        if (!DriverStatus.hasDrivers) {
            return true;
        }
        // Driver state is refreshed first, so the pending flag and list read below are current.
        DriverStatus.refreshDriverState(ctx);
        return !DriverStatus.hasPending && ((List) DriverStatus.driverList).isEmpty();
    }
}
