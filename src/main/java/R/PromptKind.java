/*
 * The three kinds a PromptException can carry: confirm, toolchain and charger.
 */
package R;

public enum PromptKind {
    CONFIRM,
    TOOLCHAIN,
    CHARGER
}
