/*
 * One image file's entry in the update report: its short name, its size (-1 when unreadable), and
 * its hash status (null when unmeasured).
 */
package R;

public final class UpdateFile {

    public final long size;

    public final DiscMatch status;

    public final String name;

    public UpdateFile(String name, long size, DiscMatch status) {
        this.name = name;
        this.size = size;
        this.status = status;
    }
}
