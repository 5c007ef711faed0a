/*
 * Three-way failure category: a driver crash, no picture, or anything else.
 */
package R;

public enum FailureKind {

    DRIVER_CRASH,

    NO_PICTURE,

    OTHER,
}
