/*
 * Mutable holder without locks; volatile makes each single read or write of the long atomic.
 */
package app.vault;

/** A text and a count, each readable from any thread. */
public final class ResumeInfo {
    /**
     * volatile makes writes visible across threads but not atomic, so two threads doing count++
     * can lose counts.
     */
    public volatile long count;
    public volatile String text;
}
