package R;

/** A pack that camo-packs.json offers for download; sha256 is "" when the index gives none. */
public final class RemotePack {
    public final String name;
    public final String author;
    public final String url;
    public final String sha256;

    public RemotePack(String id, String name, String author, String url, String sha256) {
        this.name = name;
        this.author = author;
        this.url = url;
        this.sha256 = sha256;
    }
}
