/*
 * Groups three empty rule buckets and three host sets built from a size table; only entries 104
 * and 116 of sizes are read, so the array needs at least 117 entries.
 */
package app.vault;

import engine.RuleBucket;
import webdata.HostHashSet;

public final class FilterList {
    public final RuleBucket blockRules;
    public final RuleBucket redirectRules;
    public final boolean isSecondary;
    public final RuleBucket exceptionRules;
    public final HostHashSet blockedHosts;
    public final HostHashSet thirdPartyBlockedHosts;
    public final HostHashSet exemptDocumentHosts;

    public FilterList(int[] sizes, boolean enabled) {
        // The enabled argument is stored as isSecondary.
        this.isSecondary = enabled;
        this.blockedHosts = new HostHashSet(sizes[104]);
        this.thirdPartyBlockedHosts = new HostHashSet(sizes[116]);
        this.exemptDocumentHosts = new HostHashSet(0);
        this.blockRules = new RuleBucket();
        this.redirectRules = new RuleBucket();
        this.exceptionRules = new RuleBucket();
    }
}
