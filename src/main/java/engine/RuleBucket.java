package engine;

import app.vault.NetworkRule;

import java.util.ArrayList;
import java.util.HashMap;

/** One group of network rules of a FilterList, indexed for FilterEngine.findMatchingRule. */
public final class RuleBucket {
    // Rules keyed by the FNV hash of their token.
    public final HashMap<Long, ArrayList<NetworkRule>> tokenRules = new HashMap<>();
    // Token-less rules keyed by the FNV hash of each of their document domains.
    public final HashMap<Long, ArrayList<NetworkRule>> domainRules = new HashMap<>();
    // Rules with neither a token nor document domains.
    public final ArrayList<NetworkRule> genericRules = new ArrayList<>();
}
