/*
 * Lets page JavaScript ask which 'j'-type filter rule values apply to a link's host, answered as
 * one comma-separated string. It reads FilterEngine's shared tables (primaryRules, secondaryRules
 * and lookupTable) and does nothing unless the activity's siteLevel is at least 3. Values excepted
 * for the host are gathered first, by host hash, and are then left out of the matching rules'
 * values. Every early exit returns the empty string.
 */
package app.core;

import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.quameren.android.WebActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.concurrent.TimeUnit;

import app.base.Pair;
import app.collections.CollectionUtils;
import app.refs.Intrinsics;
import app.vault.FilterEngine;
import app.vault.FilterList;
import app.vault.FilterRule;
import app.vault.FilterRules;

public final class JsLinkBridge {
    public final WebActivity activity;

    public JsLinkBridge(WebActivity webActivity) {
        this.activity = webActivity;
    }

    // Returns the 'j' filter values that apply to the link's host, comma-separated, or "" if there are none.
    @JavascriptInterface
    public final String calls(final String href) throws InterruptedException {
        Intrinsics.checkNotNullParameter("href", href);
        // siteLevel is read once, so all later checks use the same value even if the activity
        // changes it during the call.
        final int siteLevel = this.activity.siteLevel;
        if (siteLevel >= 3) {
            final String host = Uri.parse(href).getHost();
            if (host != null) {
                FilterEngine filterEngine = FilterEngine.INSTANCE;
                // If lookupTable has not loaded, the call waits up to 2000 ms on secondaryLoaded.
                // A timeout is not an error: the null checks below then end with "". An interrupt
                // ends the call with InterruptedException.
                if (FilterEngine.lookupTable == null) {
                    FilterEngine.secondaryLoaded.await(2000L, TimeUnit.MILLISECONDS);
                }
                final FilterList filterList = FilterEngine.primaryRules;
                if (filterList != null) {
                    final FilterRules filterRules = FilterEngine.lookupTable;
                    if (filterRules != null && siteLevel >= 3) {
                        String normalizedHost = FilterEngine.normalizeHost(host);
                        // An empty normalized host yields "".
                        if (normalizedHost.length() != 0) {
                            FilterList extraList = siteLevel >= 3 ? FilterEngine.secondaryRules : null;
                            // When matchesAnyList returns true for the host, against the primary
                            // list and the secondary one, no values are returned.
                            if (!FilterEngine.matchesAnyList(filterList, extraList, normalizedHost)) {
                                // Each exception entry found under a host hash pairs a value with
                                // domains where that exception does not hold. If the host matches
                                // one of those domains, the value stays allowed.
                                final long[] hostHashes = filterEngine.hostHashes(normalizedHost);
                                HashSet hashSet = new HashSet();
                                for (long hostHash : hostHashes) {
                                    ArrayList arrayList = (ArrayList) filterRules.scriptletExceptionsByDomain.get(hostHash);
                                    if (arrayList != null) {
                                        Iterator it = arrayList.iterator();
                                        Intrinsics.checkNotNullExpressionValue("iterator(...)", it);
                                        while (it.hasNext()) {
                                            Object next = it.next();
                                            Intrinsics.checkNotNullExpressionValue("next(...)", next);
                                            Pair pair = (Pair) next;
                                            final String value = (String) pair.first;
                                            final String[] exceptions = (String[]) pair.second;
                                            boolean excepted = false;
                                            // A null domain array means the value is excluded for
                                            // this host.
                                            if (exceptions != null) {
                                                for (String exception : exceptions) {
                                                    FilterEngine engine = FilterEngine.INSTANCE;
                                                    if (FilterEngine.domainMatches(normalizedHost, exception)) {
                                                        excepted = true;
                                                        break;
                                                    }
                                                }
                                            }
                                            if (!excepted) {
                                                hashSet.add(value);
                                            }
                                        }
                                    }
                                }
                                // An excluded empty value turns off every 'j' value for this host,
                                // so the result is "".
                                if (!hashSet.contains("")) {
                                    // The LinkedHashSet drops repeats but keeps candidate order.
                                    // For example, candidate values a, b, a with b excluded give
                                    // "a".
                                    LinkedHashSet linkedHashSet = new LinkedHashSet();
                                    ArrayList candidates = filterEngine.matchingRuleIndices(filterRules, normalizedHost);
                                    int size = candidates.size();
                                    for (int i = 0; i < size; i++) {
                                        int ruleIndex = ((Number) candidates.get(i)).intValue();
                                        Object rule = filterRules.rules.get(ruleIndex);
                                        Intrinsics.checkNotNullExpressionValue("get(...)", rule);
                                        FilterRule filterRule = (FilterRule) rule;
                                        if (filterRule.type == 'j' && !hashSet.contains(filterRule.value)) {
                                            linkedHashSet.add(filterRule.value);
                                        }
                                    }
                                    if (!linkedHashSet.isEmpty()) {
                                        return CollectionUtils.joinToString(linkedHashSet, ",", null, 56);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return "";
    }
}
