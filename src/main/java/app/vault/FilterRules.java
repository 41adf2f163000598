package app.vault;

import java.util.ArrayList;
import java.util.HashMap;

import cookies.SiteCookies;
import webdata.WebMessageData;

/** Cosmetic rule table built by FilterEngine.parseRules. */
public final class FilterRules {
    public final WebMessageData eHosts;
    public final WebMessageData gHosts;
    public final WebMessageData kHosts;
    public final ArrayList<String> cLines = new ArrayList<>();
    public final HashMap<Long, ArrayList<SiteCookies>> jValuesByDomain = new HashMap<>();
    public final HashMap<Long, ArrayList<String>> uValuesByDomain = new HashMap<>();
    public final ArrayList<FilterRule> rules = new ArrayList<>();
    public final HashMap<Long, ArrayList<Integer>> ruleIndexByDomain = new HashMap<>();
    public final HashMap<Integer, String[]> excludedDomainsByRule = new HashMap<>();

    public FilterRules(int[] counts) {
        this.eHosts = new WebMessageData(counts['e']);
        this.gHosts = new WebMessageData(counts['g']);
        this.kHosts = new WebMessageData(counts['k']);
    }
}
