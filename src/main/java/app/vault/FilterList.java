package app.vault;

import engine.RuleBucket;
import webdata.WebMessageData;

public final class FilterList {
    public final RuleBucket blockRules;
    public final RuleBucket extraRules;
    public final boolean isSecondary;
    public final RuleBucket exceptionRules;
    public final WebMessageData blockedHosts;
    public final WebMessageData tHosts;
    public final WebMessageData exemptDocumentHosts;

    public FilterList(int[] sizes, boolean enabled) {
        this.isSecondary = enabled;
        // sizes must hold at least 117 entries, else this throws ArrayIndexOutOfBoundsException.
        this.blockedHosts = new WebMessageData(sizes[104]);
        this.tHosts = new WebMessageData(sizes[116]);
        this.exemptDocumentHosts = new WebMessageData(0);
        this.blockRules = new RuleBucket();
        this.extraRules = new RuleBucket();
        this.exceptionRules = new RuleBucket();
    }
}
