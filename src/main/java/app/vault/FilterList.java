package app.vault;

import app.controls.DismissController;
import app.web.WebMessageData;

public final class FilterList {
    public final DismissController buffer;
    public final DismissController cache;
    public final boolean enabled;
    public final DismissController history;
    public final WebMessageData primary;
    public final WebMessageData secondary;
    public final WebMessageData tertiary;

    public FilterList(int[] sizes, boolean enabled) {
        this.enabled = enabled;
        // sizes must hold at least 117 entries, else this throws ArrayIndexOutOfBoundsException.
        this.primary = new WebMessageData(sizes[104]);
        this.secondary = new WebMessageData(sizes[116]);
        this.tertiary = new WebMessageData(0);
        this.buffer = new DismissController(4);
        this.cache = new DismissController(4);
        this.history = new DismissController(4);
    }
}
