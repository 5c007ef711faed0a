package R;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import kotlin.io.ByteStreamsKt;
import kotlin.jvm.functions.Function0;

/** Reads one entry of an open archive when the image is needed; the archive must stay open until then. */
public final class ZipEntryLoader implements Function0<byte[]> {
    public final ZipFile zip;
    public final ZipEntry entry;

    public ZipEntryLoader(ZipFile zip, int kind, ZipEntry entry) {
        this.zip = zip;
        this.entry = entry;
    }

    @Override
    public final byte[] invoke() {
        try (InputStream in = zip.getInputStream(entry)) {
            return ByteStreamsKt.readBytes(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
