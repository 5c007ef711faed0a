/*
 * Checks a disc image against the supported disc by SHA-256 and keeps the verdict both in memory,
 * in discHashes, and in shared preferences. start launches one background hashing thread, and
 * verifyDisc handles one image: it reuses a stored verdict while the file size is unchanged,
 * otherwise it hashes whole images while publishing progress in status. Stored verdicts are lines
 * of image, size and match name, which parseDiscHashes reads and lookupStoredHash queries.
 */
package R;

import android.content.Context;

import java.nio.channels.FileChannel;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.concurrent.ThreadsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class DiscVerifier {
    public static final DiscVerifier INSTANCE = new DiscVerifier();
    /**
     * -1 until a hash begins; verifyDisc sets it to 0 and then to each percentage the hashing
     * callback reports.
     */
    public static volatile int status = -1;
    /**
     * Cleared by each start call.
     */
    public static volatile boolean stopped;

    /** Set when a start is requested while a hashing pass already exists. */
    public static volatile boolean restartRequested;

    /** The hashing pass, once started. */
    public static Thread hashTask;

    /** Image path to how its hash compares with the supported disc's. */
    public static volatile Map discHashes = MapsKt.emptyMap();

    /**
     * Starts the background disc hashing pass, or only flags a restart when one already exists.
     */
    public final synchronized void start(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        stopped = false;
        // A second start while hashTask is set spawns no new thread; it only sets
        // restartRequested.
        if (hashTask != null) {
            restartRequested = true;
            return;
        }
        Context applicationContext = context.getApplicationContext();
        // Daemon thread started at once with priority 1, the lowest Java thread priority, holding
        // the application context rather than the caller's.
        hashTask = ThreadsKt.thread(true, true, null, "disc-hash", 1,
                new DiscHashTask(applicationContext, 1));
    }

    /**
     * Compares {@code image}'s SHA-256 with the supported disc's and records the result, reusing a
     * stored result while the file's size is unchanged.
     */
    public static void verifyDisc(Context context, AppPrefs prefs, String image, LaunchMode mode) {
        // With no supported disc found for this mode there is nothing to compare against, so
        // nothing is recorded.
        DiscEntry disc = ErrorTextFormatter.findDisc(context, GameTitle.discTitle, mode == LaunchMode.INSTALL);
        if (disc == null) {
            return;
        }
        FileChannel channel;
        try {
            byte[] magic = XboxDiscImage.MAGIC;
            channel = ErrorTextFormatter.openChannel(context, image);
        } catch (Throwable ignored) {
            return;
        }
        // Any failure, closing the channel included, ends the check silently.
        try {
            try {
                long size = channel.size();
                // A verdict stored for the same path and byte size skips rehashing; a size change
                // makes the lookup return null and the image is checked again.
                DiscMatch stored = lookupStoredHash(prefs, image, size);
                if (stored != null) {
                    discHashes = MapsKt.plus(discHashes, new Pair(image, stored));
                } else if (ErrorTextFormatter.probeImage(channel, image, disc).coverage() == ImageCoverage.WHOLE) {
                    status = 0;
                    String hash = ErrorTextFormatter.hashChannel(channel, percent -> { status = percent; return Unit.INSTANCE; },
                            new HashProgress(image, prefs));
                    // A null hash records nothing, and status keeps its last percentage.
                    if (hash != null) {
                        DiscMatch match;
                        if (hash.equals(disc.hash)) {
                            match = DiscMatch.SAME;
                        } else {
                            match = DiscMatch.DIFFERS;
                        }
                        // Rewrites the stored list so it holds at most the game and install images
                        // plus this one; a line for any other, older image is dropped.
                        String storedText = prefs.shared().getString("discHashes", "");
                        Map previous = parseDiscHashes(storedText != null ? storedText : "");
                        // Only the entries for the current game and install images are carried over.
                        AbstractMap kept = new LinkedHashMap();
                        for (Map.Entry entry : (Set<Map.Entry>) previous.entrySet()) {
                            String key = (String) entry.getKey();
                            if (!Intrinsics.areEqual(key, prefs.gameImage())
                                    && !Intrinsics.areEqual(key, prefs.installImage())) {
                                continue;
                            }
                            kept.put(entry.getKey(), entry.getValue());
                        }
                        Long boxedSize = size;
                        Pair record = new Pair(boxedSize, match);
                        // Each entry becomes one line of image, size and match name joined by
                        // tabs, e.g. disc.iso, 7835492352 and SAME; the -1 limit means no
                        // truncation.
                        String text = CollectionsKt.joinToString(MapsKt.plus(kept, new Pair(image, record)).entrySet(), "\n", "", "", -1, "...",
                                e -> ((Map.Entry) e).getKey() + "\t" + ((Pair) ((Map.Entry) e).getValue()).getFirst() + "\t"
                                        + ((DiscMatch) ((Pair) ((Map.Entry) e).getValue()).getSecond()).name());
                        // commit writes before returning, so a later lookupStoredHash reads the
                        // new line.
                        prefs.shared().edit().putString("discHashes", text).commit();
                        discHashes = MapsKt.plus(discHashes, new Pair(image, match));
                        byte[] magic = XboxDiscImage.MAGIC;
                        AppLog.write(context,
                                "disc image " + ErrorTextFormatter.displayName(context, image) + ": SHA-256 " + hash + ", "
                                + (match == DiscMatch.SAME ? "the supported disc's" : "not the supported disc's (" + disc.hash + ")"));
                    }
                }
            } catch (Throwable e) {
                // Closes the channel with the failure attached and rethrows it to the outer catch,
                // which discards it.
                CloseableKt.closeFinally(channel, e);
                throw e;
            }
            CloseableKt.closeFinally(channel, null);
        } catch (Throwable ignored) {
        }
    }

    /** Parses tab-separated lines of image, size and match name; malformed lines are skipped. */
    public static Map parseDiscHashes(String text) {
        Iterable lines = StringsKt.lines(text);
        ArrayList parsed = new ArrayList();
        for (String line : (Iterable<String>) lines) {
            List parts = StringsKt.split(line, new char[]{'\t'}, false, 0);
            String matchName = (String) CollectionsKt.getOrNull(parts, 2);
            Pair pair = null;
            DiscMatch match = null;
            if (matchName != null) {
                for (DiscMatch candidate : DiscMatch.values()) {
                    if (Intrinsics.areEqual(((DiscMatch) candidate).name(), matchName)) {
                        match = (DiscMatch) candidate;
                        break;
                    }
                }
            }
            String sizeText = (String) CollectionsKt.getOrNull(parts, 1);
            Long size;
            if (sizeText != null) {
                size = StringsKt.toLongOrNull(sizeText);
            } else {
                size = null;
            }
            // A line is kept only with exactly three fields, a non-empty path, a whole-number size
            // and an exact DiscMatch name: a.iso, 12 and SAME joined by tabs gives a.iso mapped to
            // (12, SAME), while lowercase same or a fourth field drops the line. Empty text yields
            // an empty map, and a repeated path keeps its last line.
            if (parts.size() == 3 && ((CharSequence) parts.get(0)).length() != 0 && match != null && size != null) {
                Object image = parts.get(0);
                Pair record = new Pair(size, match);
                pair = new Pair(image, record);
            }
            if (pair != null) {
                parsed.add(pair);
            }
        }
        return MapsKt.toMap(parsed);
    }

    /**
     * The stored match for {@code image}, or null when none is stored or it was stored for a file of
     * another size.
     */
    public static DiscMatch lookupStoredHash(AppPrefs prefs, String image, long size) {
        String string = prefs.shared().getString("discHashes", "");
        if (string == null) {
            string = "";
        }
        Map map = parseDiscHashes(string);
        Pair pair = (Pair) map.get(image);
        if (pair == null) {
            return null;
        }
        long storedSize = ((Number) pair.getFirst()).longValue();
        // A different stored size counts as no verdict, so verifyDisc hashes the image again.
        Pair pair2 = storedSize == size ? pair : null;
        if (pair2 == null) {
            return null;
        }
        return (DiscMatch) pair2.getSecond();
    }
}
