/*
 * Shared singleton ErrorTextFormatter that carries no message, unlike ErrorText.
 */
package R;

public final class NoErrorText extends ErrorTextFormatter {
    public static final NoErrorText INSTANCE = new NoErrorText();
}
