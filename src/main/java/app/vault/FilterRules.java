/*
 * Tables that parseRules fills after construction: three host hash sets sized up front, plus
 * growable lists and Long-keyed maps. Only the final references are fixed; the contents change as
 * rules load.
 */
package app.vault;

import java.util.ArrayList;
import java.util.HashMap;

import cookies.SiteCookies;
import webdata.HostHashSet;

/** Cosmetic rule table built by FilterEngine.parseRules. */
public final class FilterRules {
    public final HostHashSet cosmeticExemptHosts;
    public final HostHashSet genericHideExemptHosts;
    public final HostHashSet genericSelectorHashes;
    public final ArrayList<String> genericSelectors = new ArrayList<>();
    public final HashMap<Long, ArrayList<SiteCookies>> scriptletExceptionsByDomain = new HashMap<>();
    public final HashMap<Long, ArrayList<String>> selectorExceptionsByDomain = new HashMap<>();
    public final ArrayList<FilterRule> rules = new ArrayList<>();
    public final HashMap<Long, ArrayList<Integer>> ruleIndexByDomain = new HashMap<>();
    public final HashMap<Integer, String[]> excludedDomainsByRule = new HashMap<>();

    /**
     * counts is indexed by rule-type character, so its length must be above 'k' (107);
     * counts['e'], counts['g'] and counts['k'] size the three sets.
     */
    public FilterRules(int[] counts) {
        this.cosmeticExemptHosts = new HostHashSet(counts['e']);
        this.genericHideExemptHosts = new HostHashSet(counts['g']);
        this.genericSelectorHashes = new HostHashSet(counts['k']);
    }
}
