/*
 * Immutable pair of strings; username may be null, so readers must check it before use.
 */
package app.vault;

/**
 * A post named by a page path: the author's username (null for the short form) and the post id.
 */
public final class PageMediaRef {
    public final String username;
    public final String id;

    public PageMediaRef(String username, String id) {
        this.username = username;
        this.id = id;
    }
}
