package app.vault;

import java.util.ArrayList;
import java.util.HashMap;

import cookies.SiteCookies;
import webdata.HostHashSet;

/** Cosmetic rule table built by FilterEngine.parseRules. */
public final class FilterRules {
    public final HostHashSet eHosts;
    public final HostHashSet gHosts;
    public final HostHashSet kHosts;
    public final ArrayList<String> cLines = new ArrayList<>();
    public final HashMap<Long, ArrayList<SiteCookies>> jValuesByDomain = new HashMap<>();
    public final HashMap<Long, ArrayList<String>> uValuesByDomain = new HashMap<>();
    public final ArrayList<FilterRule> rules = new ArrayList<>();
    public final HashMap<Long, ArrayList<Integer>> ruleIndexByDomain = new HashMap<>();
    public final HashMap<Integer, String[]> excludedDomainsByRule = new HashMap<>();

    public FilterRules(int[] counts) {
        this.eHosts = new HostHashSet(counts['e']);
        this.gHosts = new HostHashSet(counts['g']);
        this.kHosts = new HostHashSet(counts['k']);
    }
}
