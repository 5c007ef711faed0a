package R;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

/**
 * Reads the file system of an Xbox 360 disc image (XISO) straight
 * through a FileChannel: finds the partition by its media magic, keeps
 * the root folder, and looks up folders and files by path.
 */
public final class XboxDiscImage {

    public static final byte[] MAGIC =
        "MICROSOFT*XBOX*MEDIA".getBytes(Charsets.UTF_8);
    private static final int SECTOR = 2048;
    private static final long MAGIC_OFFSET = 0x10000L; // magic position within the partition

    public final FileChannel channel;
    public final long baseOffset; // partition start, in bytes
    public final ByteBuffer rootFolder;

    public XboxDiscImage(FileChannel channel) throws FatalProblem, IOProblem {
        this.channel = channel;
        // the partition may start at any of these offsets, so look for
        // the magic at each of them
        long[] starts = { 0x00000000L, 0x0fd90000L, 0x02080000L,
                          0x18300000L, 0x18310000L };
        // A start whose probe runs past the end of the image throws FatalProblem and is passed
        // over.
        Long found = null;
        for (long s : starts) {
            try {
                ByteBuffer probe = readBytes(MAGIC.length,
                        s + MAGIC_OFFSET);
                if (Arrays.equals(probe.array(), MAGIC)) {
                    found = s;
                    break;
                }
            } catch (FatalProblem notThere) { /* the next place */ }
        }
        if (found == null)
            throw new FatalProblem("this is not an Xbox 360 disc image");
        baseOffset = found;
        // The 8 bytes right after the magic hold the root folder's sector and size, read
        // little-endian.
        ByteBuffer sector = readBytes(8,
                baseOffset + MAGIC_OFFSET + MAGIC.length);
        // Masked to unsigned so sectors at or above 2^31 stay positive; sector 0x10, for example,
        // starts 0x10 * 2048 = 32768 bytes past baseOffset.
        long rootSector = sector.getInt() & 0xffffffffL;
        int rootSize = sector.getInt();
        // The 16 MiB cap bounds the allocation and keeps the size a valid int. A zero or negative
        // size is rejected.
        if (rootSize <= 0 || rootSize > 16 * 1024 * 1024)
            throw new FatalProblem("the disc image's root folder is damaged");
        rootFolder = readBytes(rootSize, baseOffset + rootSector * SECTOR);
    }

    /** Searches a folder's binary tree of entries for one name; the
     *  child offsets of each entry count in 4-byte units. */
    public final Pair<Long, Long> findEntry(ByteBuffer folder, String name, boolean
            wantDirectory) {
        // Names compare without regard to case, and the first match in listFolder's order stops
        // the search. A file and a folder with the same name are told apart by the folder bit.
        for (kotlin.Triple<String, Boolean, Pair<Long, Long>> entry : listFolder(folder)) {
            if (entry.getSecond() == wantDirectory
                    && entry.getFirst().equalsIgnoreCase(name))
                return entry.getThird();
        }
        return null;
    }

    /** Every entry of a folder as (name, is a folder, (offset, size)), in the order of a walk
     *  down the folder's binary tree. */
    public final List<kotlin.Triple<String, Boolean, Pair<Long, Long>>> listFolder(ByteBuffer folder) {
        List<kotlin.Triple<String, Boolean, Pair<Long, Long>>> entries = new ArrayList<>();
        // The stack holds entry indices in 4-byte units. The visited set stops a damaged table
        // whose offsets loop back from spinning forever.
        ArrayDeque<Integer> stack = new ArrayDeque<>();
        stack.add(0);
        Set<Integer> visited = new HashSet<>();
        while (!stack.isEmpty()) {
            int entry = stack.removeLast() * 4;
            // Byte entry + 13 holds the name length, so an entry too short to reach it is skipped.
            if (!visited.add(entry) || entry + 13 >= folder.limit()) continue;
            int left = folder.getShort(entry) & 0xffff;
            int right = folder.getShort(entry + 2) & 0xffff;
            int namebyte = folder.get(entry + 13) & 0xff;
            // An entry whose left offset is 0xffff is skipped and its children are not followed.
            // The name must also fit inside the folder buffer.
            if (left == 0xffff || entry + 14 + namebyte > folder.limit())
                continue;
            // An offset of 0 means no child. Entry 0 is the start, so it can never be reached
            // again as a child.
            if (left != 0) stack.add(left);
            if (right != 0) stack.add(right);
            // Bit 0x10 of the attribute byte marks a folder.
            boolean directory = (folder.get(entry + 12) & 0x10) != 0;
            String entryName = new String(folder.array(), entry + 14,
                    namebyte, Charsets.ISO_8859_1);
            long entrySector = folder.getInt(entry + 4) & 0xffffffffL;
            long entrySize = folder.getInt(entry + 8) & 0xffffffffL;
            long offset = baseOffset + entrySector * SECTOR;
            entries.add(new kotlin.Triple<>(entryName, directory, new Pair<>(offset, entrySize)));
        }
        return entries;
    }

    /** A file at a slash-separated path, or null. */
    public final Pair<Long, Long> findPath(String path) throws IOProblem {
        ByteBuffer folder = readFolder(StringsKt.substringBeforeLast(path, '/', ""));
        if (folder == null) return null;
        return findEntry(folder, StringsKt.substringAfterLast(path, '/', path), false);
    }

    /**
     * Walks from the root one folder name at a time, dropping empty names. Returns null when a
     * folder is missing, sized 0 or above 16 MiB, or cut short.
     */
    public final ByteBuffer readFolder(String dir) throws IOProblem {
        List<String> parts = new ArrayList<>();
        for (String p : StringsKt.split(dir, new char[]{'/'}, false, 0)) if (p.length() > 0) parts.add(p);
        ByteBuffer folder = rootFolder;
        for (String part : parts) {
            Pair<Long, Long>
                    entry = findEntry(folder, part, true);
            if (entry == null) return null;
            long position = ((Number) entry.getFirst()).longValue();
            long size = ((Number) entry.getSecond()).longValue();
            if (size <= 0 || size > 16 * 1024 * 1024) return null;
            try {
                // The size check above keeps this int cast from overflowing.
                folder = readBytes((int) size, position);
            } catch (FatalProblem e) { return null; }
        }
        return folder;
    }

    /** INSTALL when the title's content folder is on the disc; GAME when
     *  every required title's executable is there and the last one's
     *  xex carries the title id; OTHER otherwise. */
    public final LaunchMode detectEdition() throws IOProblem {
        // The path is content/0000000000000000/<title id as 8 uppercase hex digits>/00000002; an
        // id of 0x1234ABCD gives "1234ABCD".
        String DATA = "0000000000000000";
        GameTitle.Companion.getClass();
        if (GameTitle.hasContentFolder && readFolder(
                "content/" + DATA + "/"
                + String.format(Locale.US, "%08X",
                    GameTitle.titleId) + "/00000002")
                != null) return LaunchMode.INSTALL;
        boolean campaign = true;
        // If any required executable is missing, the result is OTHER.
        for (GameTitle mark : (ArrayList<GameTitle>) GameTitle.requiredTitles)
            if (findPath(mark.executable) == null) {
                campaign = false;
                break;
            }
        if (campaign) {
            GameTitle.Companion.getClass();
            Long v = readXexValue(((GameTitle) CollectionsKt.last(
                    GameTitle.requiredTitles)).executable);
            if (v != null && v == GameTitle.titleId)
                return LaunchMode.GAME;
        }
        return LaunchMode.OTHER;
    }

    /**
     * Loops until the buffer is full, because one positional read may return fewer bytes. A read
     * of 0 or -1 ends with FatalProblem. The channel's own position is never moved.
     */
    public final ByteBuffer readBytes(int length, long position) throws FatalProblem, IOProblem {
        ByteBuffer buf = ByteBuffer.allocate(length)
                .order(ByteOrder.LITTLE_ENDIAN);
        while (buf.hasRemaining()) {
            try {
                int n = channel.read(buf, position + buf.position());
                if (n <= 0) throw new FatalProblem("the disc image is cut short");
            } catch (IOException e) { throw ErrorTextFormatter.toProblem(e); }
        }
        ((Buffer) buf).flip();
        return buf;
    }

    /** Reads the 32-bit value 12 bytes into a xex's optional header
     *  0x40006, or null when the xex or that header is missing. */
    public final Long readXexValue(String xexPath) throws IOProblem {
        Pair<Long, Long> entry = findPath(xexPath);
        if (entry == null) return null;
        long xexOffset = ((Number) entry.getFirst()).longValue(), xexSize = ((Number) entry.getSecond()).longValue();
        try {
            ByteBuffer header = readBytes(24, xexOffset)
                    .order(ByteOrder.BIG_ENDIAN);
            int magic = header.getInt(0);
            int headerCount = header.getInt(20);
            // Rejected unless the first word matches, the header count is 1 to 64 and the table
            // fits in the file. With 64 headers the file needs 24 + 512 = 536 bytes.
            if (magic != 0x58455832 || headerCount < 1
                    || headerCount >= 65
                    || 24L + headerCount * 8L > xexSize) return null;
            ByteBuffer table = readBytes(headerCount * 8, xexOffset + 24)
                    .order(ByteOrder.BIG_ENDIAN);
            for (int section = 0; section < headerCount; section++) {
                int dataType = table.getInt(section * 8);
                long dataOffset = table.getInt(section * 8 + 4) & 0xffffffffL;
                // The value sits at dataOffset + 12 to + 15, so all 16 bytes must lie inside the
                // xex.
                if (dataType == 0x00040006 && dataOffset + 16 <= xexSize) {
                    ByteBuffer v = readBytes(4, xexOffset + dataOffset + 12)
                            .order(ByteOrder.BIG_ENDIAN);
                    return v.getInt() & 0xffffffffL;
                }
            }
        } catch (FatalProblem e) { return null; }
        return null;
    }
}
