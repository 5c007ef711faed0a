/*
 * Crash summary read from tombstone protobuf bytes. It holds the last log line, the crashing
 * thread's backtrace, and whether the signal had a fault address. fromTombstone walks nested
 * messages by opening a new ProtoReader over each field's byte range. equals, hashCode and
 * toString cover all three fields.
 */
package R;

import kotlin.jvm.internal.Intrinsics;

public final class RunLog {

    public final String lastStep;

    public final boolean faulted;

    public final String backtrace;

    public RunLog(String lastStep, String backtrace, boolean faulted) {
        this.lastStep = lastStep;
        this.faulted = faulted;
        this.backtrace = backtrace;
    }

    /**
     * Reads a tombstone (Android's tombstone.proto): lastStep is the last log line the process
     * wrote, backtrace the crashing thread's frames, one "file function" line each, and faulted
     * whether the signal came with a fault address. A damaged message throws IllegalStateException.
     */
    public static RunLog fromTombstone(byte[] bytes) {
        ProtoReader tombstone = new ProtoReader(bytes, 0, bytes.length);
        // -1 until field 6 is read. A threads entry without a key field is stored under 0 instead.
        long tid = -1;
        boolean faulted = false;
        String lastStep = "";
        java.util.Map<Long, String> backtraces = new java.util.HashMap<>();
        // Each readField call loads the next field's number, varint value and byte range. The loop
        // ends when it returns false.
        while (tombstone.readField()) {
            switch (tombstone.fieldNumber) {
                case 6:
                    tid = tombstone.varintValue;
                    break;
                case 10: {
                    // The sub-reader covers only this field's bytes, so nested fields cannot run
                    // into the outer message.
                    ProtoReader signal = new ProtoReader(bytes, tombstone.fieldStart, tombstone.fieldEnd);
                    while (signal.readField()) {
                        // faulted becomes true if any signal message has a non-zero field 8, and
                        // it never resets.
                        if (signal.fieldNumber == 8 && signal.varintValue != 0) faulted = true;
                    }
                    break;
                }
                case 16: {
                    // A threads map entry: key 1 is the thread id, value 2 the Thread.
                    ProtoReader entry = new ProtoReader(bytes, tombstone.fieldStart, tombstone.fieldEnd);
                    long key = 0;
                    StringBuilder frames = new StringBuilder();
                    while (entry.readField()) {
                        if (entry.fieldNumber == 1) key = entry.varintValue;
                        if (entry.fieldNumber != 2) continue;
                        ProtoReader thread = new ProtoReader(bytes, entry.fieldStart, entry.fieldEnd);
                        while (thread.readField()) {
                            if (thread.fieldNumber != 4) continue;
                            ProtoReader frame = new ProtoReader(bytes, thread.fieldStart, thread.fieldEnd);
                            String file = "", function = "";
                            while (frame.readField()) {
                                if (frame.fieldNumber == 4) function = frame.readString();
                                if (frame.fieldNumber == 6) file = frame.readString();
                            }
                            // One line per frame, in the form "file function". For example, file
                            // "libc.so" and function "abort" give "libc.so abort". A missing part
                            // leaves it empty, such as " abort".
                            frames.append(file).append(' ').append(function).append('\n');
                        }
                    }
                    // Every thread's frames are kept, because field 6 may come before or after the
                    // threads. The crashing one is picked after the loop.
                    backtraces.put(key, frames.toString());
                    break;
                }
                case 18: {
                    // A log buffer: its messages (field 2) hold the text in field 6.
                    ProtoReader buffer = new ProtoReader(bytes, tombstone.fieldStart, tombstone.fieldEnd);
                    while (buffer.readField()) {
                        if (buffer.fieldNumber != 2) continue;
                        ProtoReader message = new ProtoReader(bytes, buffer.fieldStart, buffer.fieldEnd);
                        while (message.readField()) {
                            // Each message overwrites lastStep, so the last text of the last
                            // buffer wins.
                            if (message.fieldNumber == 6) lastStep = message.readString();
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
        // When no entry matches tid, the backtrace becomes an empty string.
        String backtrace = backtraces.get(tid);
        return new RunLog(lastStep, backtrace == null ? "" : backtrace, faulted);
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RunLog)) {
            return false;
        }
        RunLog that = (RunLog) other;
        if (!Intrinsics.areEqual(lastStep, that.lastStep)) {
            return false;
        }
        if (faulted != that.faulted) {
            return false;
        }
        if (!Intrinsics.areEqual(backtrace, that.backtrace)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Combines the fields with multiplier 31, in the same field order that equals checks.
        int ret = lastStep.hashCode() * 31;
        ret = (Boolean.hashCode(faulted) + ret) * 31;
        ret += backtrace.hashCode();
        return ret;
    }

    @Override
    public final String toString() {
        return "RunLog(lastStep=" + lastStep + ", faulted=" + faulted + ", backtrace=" + backtrace + ")";
    }
}
