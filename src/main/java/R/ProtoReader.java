/*
 * readField advances position past one field per call, setting fieldNumber and either varintValue
 * for varint fields or fieldStart and fieldEnd for length-delimited ones, which readString then
 * decodes. Fixed 32- and 64-bit fields are skipped, and group or unknown wire types throw.
 */
package R;

import kotlin.text.Charsets;

/**
 * Reads a protocol buffer message one field at a time, straight from its bytes, with no generated
 * message types.
 */
public final class ProtoReader {
    public final byte[] buffer;
    public final int limit;
    public int position;
    public long varintValue;
    public int fieldNumber;
    public int fieldEnd;
    public int fieldStart;

    public ProtoReader(byte[] buffer, int position, int limit) {
        this.buffer = buffer;
        this.position = position;
        this.limit = limit;
    }

    /** Reads the next field's key and value; false once the message is exhausted. */
    public final boolean readField() {
        if (position >= limit) {
            return false;
        }
        // The key varint packs field number and wire type: key 18 is field 2 with wire type 2.
        long tag = readVarint();
        fieldNumber = (int) (tag >>> 3);
        switch ((int) (tag & 7)) {
            case 0:
                varintValue = readVarint();
                break;
            case 1:
                // Skipped unchecked against limit; a position past limit makes the next call
                // return false.
                position += 8;
                break;
            case 2:
                int length = (int) readVarint();
                // The int cast can turn a huge length negative, so negative lengths are rejected
                // along with ones past limit.
                if (length >= 0) {
                    int start = position;
                    if (length <= limit - start) {
                        fieldStart = start;
                        fieldEnd = start + length;
                        position = fieldEnd;
                        return true;
                    }
                }
                throw new IllegalStateException("a field runs off the message");
            case 3:
            case 4:
            default:
                throw new IllegalStateException("a wire type no tombstone has");
            case 5:
                position += 4;
                break;
        }
        return true;
    }

    /** Decodes the current length-delimited field as a string, read from the buffer itself. */
    public final String readString() {
        return new String(this.buffer, this.fieldStart, this.fieldEnd - this.fieldStart, Charsets.UTF_8);
    }

    public final long readVarint() {
        long result = 0;
        int shift = 0;
        while (true) {
            if (this.position >= this.limit) {
                throw new IllegalStateException("a varint runs off the message");
            }
            byte[] bytes = this.buffer;
            int pos = this.position;
            this.position = pos + 1;
            byte b = bytes[pos];
            // Seven bits per byte, least significant group first: bytes 0x96 0x01 give 0x16 + (1
            // << 7) = 150.
            result |= (long) (b & Byte.MAX_VALUE) << shift;
            if ((b & 128) == 0) {
                return result;
            }
            shift += 7;
            // A varint longer than ten bytes is rejected here.
            if (shift > 63) {
                throw new IllegalStateException("a varint runs off the message");
            }
        }
    }
}
