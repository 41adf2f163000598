/*
 * Immutable holder for one network rule. The constructor copies its fourteen arguments into the
 * fields in the same order, and the arrays and the IdValidator are kept by reference, not copied.
 */
package app.vault;

import app.refs.IdValidator;

/** One parsed network rule of a compiled filter list (see FilterEngine.parseFilterList). */
public final class NetworkRule {
    // 0 = none, 1 = "|" start of URL, 2 = "||" host anchor.
    public final int anchorMode;
    public final boolean anchorEnd;
    public final String[] parts;
    public final IdValidator regex;
    public final int typeMask;
    // 0 = any, 1 = third-party only, 2 = first-party only.
    public final int party;
    public final boolean matchCase;
    public final boolean important;
    public final String[] docDomains;
    public final String[] docExcludedDomains;
    public final String[] requestDomains;
    public final String[] requestExcludedDomains;
    public final String extra;
    public final int tier;

    /**
     * Arguments are positional and several share a type: the two booleans after party and the four
     * String[] domain lists. Swapping any of these compiles without error but stores the values
     * under each other's names.
     */
    public NetworkRule(int anchorMode, boolean anchorEnd, String[] parts, IdValidator regex, int typeMask, int party,
                       boolean matchCase, boolean important, String[] docDomains, String[] docExcludedDomains,
                       String[] requestDomains, String[] requestExcludedDomains, String extra, int tier) {
        this.anchorMode = anchorMode;
        this.anchorEnd = anchorEnd;
        this.parts = parts;
        this.regex = regex;
        this.typeMask = typeMask;
        this.party = party;
        this.matchCase = matchCase;
        this.important = important;
        this.docDomains = docDomains;
        this.docExcludedDomains = docExcludedDomains;
        this.requestDomains = requestDomains;
        this.requestExcludedDomains = requestExcludedDomains;
        this.extra = extra;
        this.tier = tier;
    }
}
