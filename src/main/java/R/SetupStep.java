/*
 * Ordered setup stages. SetupState.currentStep returns one of them, and stepNumber maps each to a
 * position.
 */
package R;

public enum SetupStep {
    DISC,
    SECOND_DISC,
    UPDATE,
    BUILD,
    DLC,
    DONE,
}
