package webdata;

import java.util.HashSet;

/** Set of 64-bit host hashes (the host lists of FilterList and FilterRules). */
public final class HostHashSet {
    public int size;
    private final HashSet<Long> hashes;

    public HostHashSet(int capacity) {
        this.hashes = new HashSet<>(capacity);
    }

    public void add(long hash) {
        if (this.hashes.add(hash)) this.size++;
    }

    public boolean contains(long hash) {
        return this.hashes.contains(hash);
    }
}
