/*
 * An IOException subtype whose only state is the message given to its constructor.
 */
package R;

import java.io.IOException;

public final class ImportException extends IOException {
    public ImportException(String s) { super(s); }
}
