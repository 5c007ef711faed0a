/*
 * Checked exception that carries one PromptKind value as its kind.
 */
package R;

public final class PromptException extends Exception {
    public final PromptKind kind;

    public PromptException(PromptKind kind) { this.kind = kind; }
}
