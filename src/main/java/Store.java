/**
 * Key based storage of byte blobs.
 */
public interface Store {

    /** Store a blob under a key. */
    public int write(String key, byte[] data);

    /** Read a blob stored under a key. */
    public byte[] read(String key);

    /** Delete a blob stored under a key. */
    public int delete(String key);

    /**
     * Unlike delete, this returns no status code; what happens to the stored blob is up to the
     * implementing class.
     */
    public void evict(String key);

    /** Store a blob together with its metadata. */
    public int writeEntry(String key, byte[] meta, byte[] data);

    /**
     * Takes only a key, unlike writeEntry, so the layout of the returned bytes is set by the
     * implementing class.
     */
    public byte[] readEntry(String key);

    /** List all keys in the store. */
    public String[] listKeys();
}
