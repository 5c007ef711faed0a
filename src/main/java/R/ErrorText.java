/*
 * ErrorTextFormatter variant that carries a message string, which must be non-null.
 */
package R;

import kotlin.jvm.internal.Intrinsics;

public final class ErrorText extends ErrorTextFormatter {

    public final String message;

    public ErrorText(String message) {
        super();
        Intrinsics.checkNotNullParameter(message, "message");
        this.message = message;
    }
}
