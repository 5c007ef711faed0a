/*
 * Mutable holder of progress counters and a timestamp, with no logic of its own.
 */
package R;

public final class ProgressStats {

    public long timestamp;

    public int total;

    public float ratio;

    public int count;

    public int width;

    public int done;
}
