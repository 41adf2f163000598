/*
 * Collects the media found while a page loads: add records each URL once, items copies the entries
 * out under the same lock, and visibleItems filters such a copy for display without touching the
 * store.
 */
package app.vault;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The media found on the current page, keyed by URL in the order found. Callers lock the store
 * itself while they switch pages.
 */
public final class PageMediaStore {
    public String pageUrl = "";
    public String selectedKey = "";
    public volatile String title = "";
    public final LinkedHashMap<String, Found> entries = new LinkedHashMap<String, Found>();

    /** Returns true when the item is new for this page, so the caller should notify. */
    public synchronized boolean add(Found item) {
        // The first item seen for a URL wins; later items with the same URL are dropped, not
        // merged.
        if (entries.containsKey(item.url)) {
            return false;
        }
        entries.put(item.url, item);
        return true;
    }

    public synchronized List<Found> items() {
        // Returns a copy in insertion order, so callers can iterate while other threads keep
        // adding.
        return new ArrayList<Found>(entries.values());
    }

    /** BrowserActivity's name for items(). */
    public List<Found> snapshot() {
        return items();
    }

    /** BrowserActivity's name for visibleItems. */
    public static List<Found> entries(List<Found> items) {
        return visibleItems(items);
    }

    /**
     * The items shown to the user: an item that another item names as its twin is hidden, and so
     * is a single HLS playlist that a master playlist already lists as one of its variants.
     */
    public static List<Found> visibleItems(List<Found> items) {
        HashSet<String> twins = new HashSet<String>();
        HashSet<String> variants = new HashSet<String>();
        for (Found item : items) {
            if (item.twinOf != null) {
                twins.add(item.twinOf);
            }
            if (item.kind == MediaKind.HLS && item.master && item.variants != null) {
                for (Object option : item.variants) {
                    // Each variant entry must be a SiteOption, or the cast throws.
                    variants.add(((SiteOption) option).url);
                }
            }
        }
        ArrayList<Found> visible = new ArrayList<Found>();
        for (Found item : items) {
            // A master M listing variants A and B, with A also found on its own, shows M and B but
            // hides A; a master is hidden only as a twin, never as a variant.
            if (!twins.contains(item.url) && !(variants.contains(item.url) && !item.master)) {
                visible.add(item);
            }
        }
        return visible;
    }
}
