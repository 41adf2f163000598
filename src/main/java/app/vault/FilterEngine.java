/*
 * Decides whether a network request should be blocked by checking compiled filter lists, and
 * parses those lists from newline-separated byte buffers whose lines start with a one-character
 * type and a tab. parseFilterList turns a list into hashed host sets and NetworkRule buckets
 * indexed by URL token, by document domain or by neither; parseRules builds a FilterRules table of
 * domain-keyed entries that matchingRuleIndices later queries by host. shouldBlock reads the
 * volatile primaryRules and secondaryRules fields once per call, then tries exempt document hosts,
 * blocked hosts, block rules and exception rules in that order. Every index key is a 64-bit FNV-1a
 * hash, so strings must be hashed the same way at parse time and at lookup time.
 */
package app.vault;

import app.refs.ArrayIterables;
import app.refs.IdValidator;
import kotlin.collections.ArraysKt;
import webdata.HostHashSet;
import engine.RuleBucket;
import cookies.SiteCookies;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.text.CharsKt;
import strings.Charsets;
import strings.RegexOption;
import strings.StringPrefixes;
import strings.StringUtils;
import net.ParsedUrl;
import net.UrlBuilder;
import hosts.HostUtils;
import ui.coroutine.ArrayIterator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.functions.Function1;

import okhttp3.internal.publicsuffix.PublicSuffixDatabase;

/**
 * Ad blocker that parses compiled filter lists and matches request URLs against them.
 */
public final class FilterEngine {

    /**
     * Shared instance, passed to hashOf by the parsers and used by callers to reach the instance
     * methods hostHashes and matchingRuleIndices.
     */
    public static final FilterEngine INSTANCE = new FilterEngine();
    public static final BlockResponse defaultResponse = new BlockResponse(null);

    /**
     * Claimed by the first startLoading call through compareAndSet, so the primary load is started
     * by at most one thread.
     */
    public static final AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Claimed the first time startLoading is called with full true, so the secondary load is
     * started at most once, independently of the primary load.
     */
    public static final AtomicBoolean secondaryStarted = new AtomicBoolean(false);

    public static final CountDownLatch primaryLoaded = new CountDownLatch(1);
    public static final CountDownLatch secondaryLoaded = new CountDownLatch(1);

    /**
     * Null until a parsed list is assigned; shouldBlock copies it into a local so one call works
     * on a single list even if the field is replaced meanwhile.
     */
    public static volatile FilterList primaryRules;
    /**
     * Consulted by shouldBlock only when the computed tier is at least 3; while it is null only
     * the primary list applies.
     */
    public static volatile FilterList secondaryRules;

    public static volatile FilterRules lookupTable;

    // Cached effective domain lookups — avoids repeated URL parsing for the same host
    public static final ConcurrentHashMap<String, String> hostCache = new ConcurrentHashMap<>();

    /**
     * Private constructor: the class is reached through INSTANCE and its static members.
     */
    private FilterEngine() {}

    /** Evaluates whether a request to {@code url} made from {@code docHost} should be blocked. */
    public final boolean shouldBlock(int requestType, String url, String docHost) {
        // With no primary list loaded, nothing is blocked.
        FilterList primary = FilterEngine.primaryRules;
        if (primary == null) return false;

        // The tier is never below 2, so every primary rule (tier 0 or 2) is eligible; requestType
        // 1 gives tier 2, which leaves secondary rules (tier 3) out, while requestType 3 gives
        // tier 3 and brings in the secondary list.
        int tier = Math.max(requestType, 2);
        FilterList secondary = tier >= 3 ? FilterEngine.secondaryRules : null;

        // Lowercased and stripped of trailing dots so it hashes the same way as the hosts stored
        // in the lists.
        String normalizedDocHost = normalizeHost(docHost);

        // A document host listed under 'd', or any parent domain of it, exempts every request made
        // from that page.
        if (matchesAnyList(primary, secondary, normalizedDocHost)) return false;

        // Extract the request host
        String lower = url.toLowerCase(Locale.ROOT);
        // Host bounds are computed on the lowercased URL; a URL without a scheme separator is
        // never blocked.
        int hostStart = indexOfHostStart(lower);
        if (hostStart < 0) return false;
        int hostEnd = indexOfHostEnd(lower, hostStart);
        // Trailing dots are removed so "ads.example.com." and "ads.example.com" give the same
        // hash.
        String normalizedReqHost = StringUtils.trimEnd(lower.substring(hostStart, hostEnd), '.');

        // An 'h' host match blocks at once, before any exception rule is consulted, and parent
        // domains count too, so an entry for example.com also blocks ads.example.com.
        if (containsHost(primary.blockedHosts, normalizedReqHost)
                || (secondary != null && containsHost(secondary.blockedHosts, normalizedReqHost))) {
            return true;
        }

        boolean isThirdParty = !getEffectiveDomain(normalizedReqHost)
                .equals(getEffectiveDomain(normalizedDocHost));

        // Compute the document host hash chain once, reuse across all bucket lookups
        long[] docHashChain = hostHashes(normalizedDocHost);

        // The primary block rules are searched first and the secondary ones only when the primary
        // found nothing; the first matching rule wins. Every lookup passes the same type value
        // 0x1800, which matchesRule ANDs with each rule's type mask.
        NetworkRule blocked = findMatchingRule(primary.blockRules, url, lower, hostStart, hostEnd, normalizedReqHost, 0x1800, isThirdParty, normalizedDocHost, docHashChain, tier);
        if (blocked == null && secondary != null) {
            blocked = findMatchingRule(secondary.blockRules, url, lower, hostStart, hostEnd, normalizedReqHost, 0x1800, isThirdParty, normalizedDocHost, docHashChain, tier);
        }
        if (blocked == null) return false;

        // Exceptions are only checked for rules not flagged important
        if (!blocked.important) {
            // Exception rules are searched in the same primary-then-secondary order, and any match
            // cancels the block.
            NetworkRule allowed = findMatchingRule(primary.exceptionRules, url, lower, hostStart, hostEnd, normalizedReqHost, 0x1800, isThirdParty, normalizedDocHost, docHashChain, tier);
            if (allowed == null && secondary != null) {
                allowed = findMatchingRule(secondary.exceptionRules, url, lower, hostStart, hostEnd, normalizedReqHost, 0x1800, isThirdParty, normalizedDocHost, docHashChain, tier);
            }
            if (allowed != null) return false;
        }

        return true;
    }

    /** Returns the sorted indices of the rules that apply to the given host. */
    public final ArrayList<Integer> matchingRuleIndices(FilterRules rules, String host) {
        // seen removes duplicates, because one rule can be indexed under several keys of the
        // chain, for example under both example.com and example.*.
        ArrayList<Integer> result = new ArrayList<>();
        HashSet<Integer> seen = new HashSet<>();
        // Keys are the host, its parent domains and its entity forms, as built by hostHashes.
        for (long key : hostHashes(host)) {
            ArrayList indices = (ArrayList) rules.ruleIndexByDomain.get(key);
            if (indices == null) continue;
            nextIndex:
            for (Object o : indices) {
                int index = ((Number) o).intValue();
                // The index is marked as seen before the exclusion test; the test depends only on
                // host, so reaching the index again through another key would give the same
                // outcome.
                if (!seen.add(index)) continue;
                // Exclusions come from the '~' entries of the rule's domain list; the rule is
                // dropped when host equals, or is a subdomain of, any of them.
                String[] excluded = (String[]) rules.excludedDomainsByRule.get(index);
                if (excluded != null) {
                    for (String domain : excluded) {
                        if (domainMatches(host, domain)) continue nextIndex;
                    }
                }
                result.add(Integer.valueOf(index));
            }
        }
        // Sorting by index restores the order in which the rules were appended while parsing,
        // which the walk over the hash chain does not keep.
        if (result.size() > 1) {
            Collections.sort(result);
        }
        return result;
    }

    /** Extracts host start index from a lowercased URL, or -1 if no host found. */
    public static int indexOfHostStart(String url) {
        // The scheme separator must come after at least one character; an index of 0, or no
        // separator at all, yields -1.
        int schemeEnd = StringUtils.indexOfString(url, "://", 0, false, 6);
        if (schemeEnd <= 0) return -1;

        int hostStart = schemeEnd + 3;
        // The authority ends at the first '/', '?' or '#', or at the end of the string.
        int hostEnd = hostStart;
        while (hostEnd < url.length() && url.charAt(hostEnd) != '/'
                && url.charAt(hostEnd) != '?' && url.charAt(hostEnd) != '#') {
            hostEnd++;
        }

        // Skip userinfo (user:pass@host)
        int lastAt = StringUtils.lastIndexOfChar(url, '@', hostEnd - 1, 4);
        if (lastAt >= hostStart) hostStart = lastAt + 1;

        return hostStart;
    }

    /** Finds the end of the host in a URL (port colon, query, hash, or slash). */
    public static int indexOfHostEnd(String url, int hostStart) {
        for (int i = hostStart; i < url.length(); i++) {
            char c = url.charAt(i);
            if (c == '/' || c == '?' || c == '#' || c == ':') return i;
        }
        return url.length();
    }

    /** Collects the values stored under all given keys, or an empty set if none. */
    public static Set collectValues(HashMap map, long[] keys) {
        // The set is created only when some key has values, so a miss on every key allocates
        // nothing and returns the empty set.
        HashSet set = null;
        for (long key : keys) {
            ArrayList list = (ArrayList) map.get(key);
            if (list != null) {
                if (set == null) {
                    set = new HashSet<>();
                }
                set.addAll(list);
            }
        }
        if (set != null) {
            return set;
        }
        return SetsKt.emptySet();
    }

    /**
     * Without an entity form, docDomain must equal filterDomain or be a subdomain of it at a label
     * boundary: with filter example.com, ads.example.com matches but badexample.com fails because
     * the character before the suffix must be a dot. An empty docDomain never matches.
     */
    public static boolean domainMatches(String docDomain, String filterDomain) {
        if (docDomain.length() == 0) return false;
        if (!StringPrefixes.endsWith(filterDomain, ".*")) {
            if (docDomain.equals(filterDomain)) return true;
            return docDomain.length() > filterDomain.length()
                    && StringPrefixes.endsWith(docDomain, filterDomain)
                    && docDomain.charAt(docDomain.length() - filterDomain.length() - 1) == '.';
        }

        // Entity match, like foo.*: the part before the public suffix must end with foo
        String suffix = StringUtils.dropLast(filterDomain, 2);
        String ps = StringUtils.substringAfterDot(getEffectiveDomain(docDomain));
        // If no suffix can be derived, or docDomain does not end in a dot plus that suffix, the
        // entity filter does not match.
        if (ps.length() == 0 || !StringPrefixes.endsWith(docDomain, "." + ps)) return false;

        String middle = docDomain.substring(0, docDomain.length() - ps.length() - 1);
        return middle.equals(suffix) || StringPrefixes.endsWith(middle, "." + suffix);
    }

    // ==================== MATCHING ENGINE ====================

    /**
     * Looks up rules by URL tokens, then by document domain, then the generic rules.
     * Returns the first matching rule within the tier, or null if nothing matched.
     */
    public static NetworkRule findMatchingRule(RuleBucket bucket,
                                               String originalUrl, String requestUrlLower,
                                               int hostStart, int hostEnd, String requestHost,
                                               int type, boolean isThirdParty, String documentHost,
                                               long[] docHashChain, int tier) {
        // Splits the lowercased URL into maximal runs of a-z, 0-9 and '%'; the bounds '{' and ':'
        // are the characters just after 'z' and '9'.
        int l = requestUrlLower.length();
        int i = 0;
        while (i < l) {
            char c = requestUrlLower.charAt(i);
            if (!(('a' <= c && c < '{') || ('0' <= c && c < ':') || c == '%')) {
                i++;
                continue;
            }
            long fnvhash = 0xcbf29ce484222325L;
            while (i < l) {
                c = requestUrlLower.charAt(i);
                if (!(('a' <= c && c < '{') || ('0' <= c && c < ':') || c == '%')) {
                    break;
                }
                fnvhash = (fnvhash ^ requestUrlLower.charAt(i)) * 0x100000001b3L;
                i++;
            }
            // Mirrors the zero-to-one substitution in fnvHash, which produced the stored keys.
            if (fnvhash == 0) fnvhash = 1;

            ArrayList tokenBucket = (ArrayList) ((HashMap) bucket.tokenRules).get(fnvhash);
            // No rules for this token; i already points past the run, so the scan continues with
            // the next one.
            if (tokenBucket == null) continue;

            for (Object o : tokenBucket) {
                NetworkRule mr = (NetworkRule) o;
                // Rules in a bucket are tried in insertion order; a rule whose tier is above the
                // request's tier is passed over, and the first rule that fully matches is
                // returned.
                if (mr.tier <= tier && matchesRule(mr, originalUrl, requestUrlLower, hostStart, hostEnd, requestHost, type, isThirdParty, documentHost)) {
                    return mr;
                }
            }
        }

        // Rules without a token are indexed by document domain, so walking the document's hash
        // chain also finds rules written for its parent domains and entity forms.
        for (long hash : docHashChain) {
            ArrayList domainBucket = (ArrayList) ((HashMap) bucket.domainRules).get(hash);
            if (domainBucket == null) continue;

            for (Object o : domainBucket) {
                NetworkRule mr = (NetworkRule) o;
                if (mr.tier <= tier && matchesRule(mr, originalUrl, requestUrlLower, hostStart, hostEnd, requestHost, type, isThirdParty, documentHost)) {
                    return mr;
                }
            }
        }

        // For anything that could be anywhere.
        for (Object o : (ArrayList) bucket.genericRules) {
            NetworkRule mr = (NetworkRule) o;
            if (mr.tier <= tier && matchesRule(mr, originalUrl, requestUrlLower, hostStart, hostEnd, requestHost, type, isThirdParty, documentHost)) {
                return mr;
            }
        }

        // Token rules take precedence over domain rules, and domain rules over generic ones,
        // whatever their order in the source list.
        return null;
    }

    /**
     * Runs the cheaper tests first: type mask, party, document domains, request domains, then the
     * URL pattern. Exclusions are tested before inclusions, so a domain that is both included and
     * excluded is rejected; a null domain array means no constraint.
     */
    public static boolean matchesRule(NetworkRule mr, String originalUrl, String requestUrlLower,
                                      int anchorHostStart, int anchorHostEnd, String requestHost,
                                      int type, boolean isThirdParty, String documentHost) {
        // Type mask check
        if ((type & mr.typeMask) == 0) return false;

        // Party check: 1 = third-party only, 2 = first-party only
        if (mr.party == 1 && !isThirdParty) return false;
        if (mr.party == 2 && isThirdParty) return false;

        // Document domain matching
        if (mr.docExcludedDomains != null) {
            for (String dex : mr.docExcludedDomains) {
                if (domainMatches(documentHost, dex)) return false;
            }
        }
        if (mr.docDomains != null) {
            boolean found = false;
            for (String d : mr.docDomains) {
                if (domainMatches(documentHost, d)) { found = true; break; }
            }
            if (!found) return false;
        }

        // Request host domain matching
        if (mr.requestExcludedDomains != null) {
            for (String dex : mr.requestExcludedDomains) {
                if (domainMatches(requestHost, dex)) return false;
            }
        }
        if (mr.requestDomains != null) {
            boolean found = false;
            for (String d : mr.requestDomains) {
                if (domainMatches(requestHost, d)) { found = true; break; }
            }
            if (!found) return false;
        }

        // matchCase rules see the original URL; all others see the lowercased one, so an uppercase
        // letter in their parts can never match.
        String requestUrlToMatch = mr.matchCase ? originalUrl : requestUrlLower;

        if (mr.regex != null) {
            // A regex rule may match anywhere in the URL; its anchor mode and parts are not
            // consulted.
            return mr.regex.containsMatchIn(requestUrlToMatch);
        }

        boolean anchorEnd = mr.anchorEnd;
        String[] parts = mr.parts;
        // Mode 1, from a leading '|': the first part must start at index 0 of the URL.
        if (mr.anchorMode == 1) {
            return matchesParts(parts, requestUrlToMatch, 0, true, anchorEnd);
        }
        if (mr.anchorMode == 2) {
            // Host anchor: try each label start inside the host
            int from = anchorHostStart;
            while (from < anchorHostEnd) {
                if (matchesParts(parts, requestUrlToMatch, from, true, anchorEnd)) return true;
                int dot = StringUtils.indexOfChar(requestUrlToMatch, '.', from, 4);
                // No further dot inside the host means every label start has been tried.
                if (dot < 0 || dot >= anchorHostEnd) return false;
                from = dot + 1;
            }
            return false;
        }
        // Mode 0: the first part may start anywhere in the URL.
        return matchesParts(parts, requestUrlToMatch, 0, false, anchorEnd);
    }

    /**
     * Matches the parts in order, each at or after the end of the previous one; with anchorStart
     * the first part must begin exactly at from, and with anchorEnd the last part must end at the
     * end of the URL.
     */
    public static boolean matchesParts(String[] parts, String url, int from, boolean anchorStart, boolean anchorEnd) {
        int lastIdx = parts.length - 1;
        int searchFrom = from;
        int len = parts.length;
        for (int i = 0; i < len; i++) {
            String part = parts[i];
            boolean isLast = (i == lastIdx);

            // Under an end anchor the last part is tested only where it would end the URL; if it
            // is also the only part of a start-anchored rule it must begin at searchFrom, so it
            // covers the rest of the URL.
            if (isLast && anchorEnd) {
                int pos = url.length() - part.length();
                if (pos >= searchFrom && (i > 0 || !anchorStart || pos == searchFrom)
                        && matchesAt(pos, url, part, true)) {
                    return true;
                }
                // A trailing '^' may stand for the end of the string, so the part is also tried
                // one position later, for example ad^ against a URL that ends in ad.
                int pos2 = pos + 1;
                return part.length() > 0
                        && CharsKt.equals(part.charAt(StringUtils.lastIndex(part)), '^', false)
                        && pos2 >= searchFrom && (i > 0 || !anchorStart || pos2 == searchFrom)
                        && matchesAt(pos2, url, part, true);
            }

            int idx = -1;
            if (i != 0 || !anchorStart) {
                // An empty part matches at once without consuming any characters.
                if (part.length() == 0) {
                    idx = searchFrom;
                } else {
                    char firstChar = part.charAt(0);
                    // For a literal first character indexOfChar jumps to the next candidate; a
                    // leading '^' has no literal to search for, so every position up to the URL
                    // length is tried.
                    for (int s = searchFrom; s <= url.length(); s++) {
                        if (firstChar != '^') {
                            s = StringUtils.indexOfChar(url, firstChar, s, 4);
                            if (s < 0) break;
                        }
                        if (matchesAt(s, url, part, isLast)) { idx = s; break; }
                    }
                }
            } else if (matchesAt(searchFrom, url, part, isLast)) {
                idx = searchFrom;
            }

            if (idx < 0) return false;
            // The earliest occurrence is taken and never revisited; it leaves the most room for
            // the remaining parts.
            searchFrom = idx + part.length();
        }
        return true;
    }

    /**
     * Compares pattern with url from start. '^' matches one separator, meaning any character other
     * than a letter, digit, '_', '-', '.' or '%' (Character.isLetterOrDigit also counts non-ASCII
     * letters); as the final character of the last part it also matches the end of the URL. Other
     * characters must be equal, case included.
     */
    public static boolean matchesAt(int start, String url, String pattern, boolean isLast) {
        int plen = pattern.length();
        for (int j = 0; j < plen; j++) {
            char pc = pattern.charAt(j);
            int pos = start + j;
            if (pos >= url.length()) {
                // Final ^ separator matching end of string.
                if (pc == '^' && isLast && j == pattern.length() - 1 && pos == url.length()) {
                    break;
                } else {
                    return false;
                }
            }
            if (pc == '^') {
                char uc = url.charAt(pos);
                if (Character.isLetterOrDigit(uc) || uc == '_' || uc == '-' || uc == '.' || uc == '%') {
                    return false;
                }
            } else {
                if (url.charAt(pos) != pc) return false;
            }
        }
        return true;
    }

    /**
     * Returns the registrable domain, such as example.co.uk for a.b.example.co.uk, and falls back
     * to the normalized host when parsing fails, when the host matches ADDRESS_PATTERN, or when
     * the suffix database returns null; an empty host gives an empty string.
     */
    public static String getEffectiveDomain(String host) {
        host = normalizeHost(host);
        if (host.length() == 0) return "";

        String cached = hostCache.get(host);
        if (cached != null) return cached;

        // The host is wrapped in a URL so it can go through the URL parser; an
        // IllegalArgumentException from parsing leaves url null.
        String urlString = "https://" + host + "/";
        ParsedUrl url = null;
        try {
            UrlBuilder builder = new UrlBuilder();
            builder.parse(null, urlString);
            url = builder.build();
        } catch (IllegalArgumentException ignored) {}
        String result;
        if (url != null) {
            String host2 = url.host;
            result = HostUtils.ADDRESS_PATTERN.matches(host2) ? null :
                    PublicSuffixDatabase.Companion.get().getEffectiveTldPlusOne(host2);
            if (result == null) result = host;
        } else {
            result = host;
        }
        // The cache is bounded by clearing it entirely once it holds more than 4096 entries; it
        // then refills as lookups arrive.
        if (hostCache.size() > 4096) hostCache.clear();
        hostCache.put(host, result);
        return result;
    }

    /**
     * Locale.ROOT keeps the lowercasing independent of the default locale; trailing dots are
     * stripped afterwards.
     */
    public static String normalizeHost(String h) {
        String lower = h.toLowerCase(Locale.ROOT);
        return StringUtils.trimEnd(lower, '.');
    }

    /** Hashes of the host, each parent domain and each "label.*" entity form of the host. */
    public final long[] hostHashes(String host) {
        // An empty host has no hashes, so it matches no domain-keyed entry.
        if (host.length() == 0) return new long[0];
        ArrayList<Long> list = new ArrayList<>(8);

        int start = 0;
        while (true) {
            // Adds the host and every suffix that follows a dot: a.example.com gives
            // a.example.com, example.com and com.
            list.add(fnvHash(host, start, host.length()));
            int dot = StringUtils.indexOfChar(host, '.', start, 4);
            if (dot < 0) break;
            start = dot + 1;
        }

        // e.g. for subdomain.example.com add subdomain.example.* and example.*
        String ps = StringUtils.substringAfterDot(getEffectiveDomain(host));
        // Entity forms are added only when the host is longer than the suffix plus its dot and
        // ends with that dot and suffix; a host equal to its suffix adds none.
        if (ps.length() > 0 && host.length() > ps.length() + 1 && StringPrefixes.endsWith(host, "." + ps)) {
            String middle = host.substring(0, host.length() - ps.length() - 1);
            start = 0;
            while (true) {
                String prefix = middle.substring(start);
                // Each key hashes a label sequence of middle followed by .*, the same text form
                // from which parse-time entries such as example.* are hashed.
                list.add(hashOf(this, prefix + ".*"));
                int dot = StringUtils.indexOfChar(middle, '.', start, 4);
                if (dot < 0) break;
                start = dot + 1;
            }
        }

        long[] result = new long[list.size()];
        int i = 0;
        for (Long v : list) result[i++] = v;
        return result;
    }

    /**
     * True when the document host or one of its parent domains is in the 'd' set of either list.
     */
    public static boolean matchesAnyList(FilterList primary, FilterList secondary, String host) {
        if (containsHost(primary.exemptDocumentHosts, host)) return true;
        return secondary != null && containsHost(secondary.exemptDocumentHosts, host);
    }

    // Checks the host and each of its parent domains against the hash set.
    public static boolean containsHost(HostHashSet set, String host) {
        // An empty host or an empty set never matches. The loop hashes the host, then each suffix
        // after a dot, so an entry for example.com matches example.com and sub.example.com but not
        // badexample.com.
        if (host.length() == 0 || set.size == 0) return false;

        int i = 0;
        while (true) {
            if (set.contains(fnvHash(host, i, host.length()))) return true;
            i = StringUtils.indexOfChar(host, '.', i, 4);
            if (i < 0) return false;
            i++;
        }
    }

    /** Parses the given compiled rule files into one rule table. */
    public static FilterRules parseRules(byte[] firstBytes, byte[] secondBytes) {
        // Only the first buffer's line counts size the table; both buffers fill it, so rule
        // indices from the second continue after those of the first.
        FilterRules li = new FilterRules(countRuleTypes(firstBytes));

        for (byte[] bytes : (List<byte[]>) ArraysKt.asList(new byte[][]{firstBytes, secondBytes})) {
            int pos = 0;
            while (pos < bytes.length) {
                int lineStart = pos;
                while (pos < bytes.length && bytes[pos] != '\n') pos++;
                int lineLen = pos - lineStart;
                // Steps over the newline; after the last line pos passes the end of the buffer and
                // the loop ends.
                pos++;
                // Lines shorter than three bytes, or without a tab after the type byte, are
                // skipped, so an empty payload is never stored.
                if (lineLen < 3 || bytes[lineStart + 1] != '\t') continue;

                char type = (char) bytes[lineStart];
                switch (type) {
                    case 'e': {
                        // 'e', 'g' and 'k' entries are only tested for membership, so just the
                        // hash of the payload after the tab is kept.
                        long hash = fnvHashBytes(bytes, lineStart + 2, lineStart + lineLen);
                        li.cosmeticExemptHosts.add(hash);
                        break;
                    }
                    case 'g': {
                        long hash = fnvHashBytes(bytes, lineStart + 2, lineStart + lineLen);
                        li.genericHideExemptHosts.add(hash);
                        break;
                    }
                    case 'k': {
                        long hash = fnvHashBytes(bytes, lineStart + 2, lineStart + lineLen);
                        li.genericSelectorHashes.add(hash);
                        break;
                    }
                    case 'c':
                        // substring(2) drops the type character and the tab.
                        li.genericSelectors.add(new String(bytes, lineStart, lineLen, Charsets.DEFAULT).substring(2));
                        break;
                    case 'J':
                    case 'p':
                    case 's':
                    case 'u':
                    case 'z':
                    case 'j': {
                        String line = new String(bytes, lineStart, lineLen, Charsets.DEFAULT);
                        List<String> parts = StringUtils.split(line, new char[]{});
                        // A line needs a type, a domain list and a payload; shorter lines are
                        // ignored.
                        if (parts.size() < 3) break;
                        // The domain list is comma-separated, with '~' marking excluded domains.
                        SiteCookies doms = splitDomainList(parts.get(1), ',');
                        String[] inc = (String[]) doms.first;
                        String[] exc = (String[]) doms.second;
                        // An entry with no included domain could not be reached through the domain
                        // index, so it is dropped.
                        if (inc == null) break;
                        if (type == 'J') {
                            ArrayIterator it = ArrayIterables.iterator(inc);
                            while (it.hasNext()) {
                                String dom = (String) it.next();
                                ArrayList values = (ArrayList) li.scriptletExceptionsByDomain
                                        .computeIfAbsent(hashOf(INSTANCE, dom), k -> new ArrayList<>(2));
                                // Scriptlet exceptions keep their payload together with the
                                // excluded domains.
                                values.add(new SiteCookies(parts.get(2), exc));
                            }
                        } else if (type == 'u') {
                            ArrayIterator it = ArrayIterables.iterator(inc);
                            while (it.hasNext()) {
                                String dom = (String) it.next();
                                ArrayList values = (ArrayList) li.selectorExceptionsByDomain
                                        .computeIfAbsent(hashOf(INSTANCE, dom), k -> new ArrayList<>(2));
                                values.add(parts.get(2));
                            }
                        } else {
                            // The new rule's index is its position in li.rules, taken before it is
                            // appended.
                            int ruleIdx = li.rules.size();
                            String extra;
                            if (type == 'z') {
                                extra = (String) CollectionsKt.getOrNull(parts, 3);
                                // A 'z' line without a fourth field is dropped before anything is
                                // appended, so it uses up no index.
                                if (extra == null) break;
                            } else {
                                extra = null;
                            }
                            li.rules.add(new FilterRule(type, parts.get(2), extra));

                            ArrayIterator it = ArrayIterables.iterator(inc);
                            while (it.hasNext()) {
                                String dom = (String) it.next();
                                ArrayList indices = (ArrayList) li.ruleIndexByDomain
                                        .computeIfAbsent(hashOf(INSTANCE, dom), k -> new ArrayList<>(2));
                                // The same index is stored under each included domain;
                                // matchingRuleIndices removes the resulting duplicates.
                                indices.add(Integer.valueOf(ruleIdx));
                            }
                            // Exclusions are stored once per rule index and checked by
                            // matchingRuleIndices against the queried host.
                            if (exc != null) li.excludedDomainsByRule.put(ruleIdx, exc);
                        }
                        break;
                    }
                }
            }
        }

        return li;
    }

    /** Parses a compiled network filter list. */
    public static FilterList parseFilterList(byte[] bytes, boolean isSecondary) {
        // Hosts and network rules stay separate for each list; isSecondary sets the tier of every
        // rule in it.
        FilterList list = new FilterList(countRuleTypes(bytes), isSecondary);

        int pos = 0;
        while (pos < bytes.length) {
            int lineStart = pos;
            while (pos < bytes.length && bytes[pos] != '\n') pos++;
            int lineLen = pos - lineStart;
            pos++;
            if (lineLen < 3 || bytes[lineStart + 1] != '\t') continue;

            char ch = (char) bytes[lineStart];
            switch (ch) {
                case 'd':
                    // 'd', 'h' and 't' payloads are hosts, stored only as hashes for containsHost.
                    list.exemptDocumentHosts.add(fnvHashBytes(bytes, lineStart + 2, lineStart + lineLen));
                    break;
                case 'h':
                    list.blockedHosts.add(fnvHashBytes(bytes, lineStart + 2, lineStart + lineLen));
                    break;
                case 't':
                    list.thirdPartyBlockedHosts.add(fnvHashBytes(bytes, lineStart + 2, lineStart + lineLen));
                    break;
                case 'n':
                case 'r':
                case 'w':
                case 'x':
                case 'y': {
                    // Fields: type, token, pattern, type mask, party, flags,
                    // document domains, request domains, extra
                    String line = new String(bytes, lineStart, lineLen, Charsets.DEFAULT);
                    List<String> parts = StringUtils.split(line, new char[]{});
                    // Lines with fewer than seven fields are ignored; the request-domain and extra
                    // fields after them are optional and default to empty.
                    if (parts.size() < 7) break;
                    // Tier 3 for every rule of a secondary list, 0 for primary exceptions ('x',
                    // 'y'), 2 for all other primary rules; findMatchingRule accepts only rules
                    // whose tier is at most the request's.
                    int tier;
                    if (list.isSecondary) {
                        tier = 3;
                    } else if (ch == 'x' || ch == 'y') {
                        tier = 0;
                    } else {
                        tier = 2;
                    }
                    String pattern = parts.get(2);
                    boolean isRegex = ch == 'r' || ch == 'y';
                    // A non-numeric mask, party or flags field makes Integer.parseInt throw
                    // NumberFormatException, which this method does not catch.
                    int typeMask = Integer.parseInt(parts.get(3));
                    int party = Integer.parseInt(parts.get(4));
                    int flags = Integer.parseInt(parts.get(5));
                    String docDomains = parts.get(6);
                    String requestDomains = (String) CollectionsKt.getOrNull(parts, 7);
                    String extra = "";
                    if (requestDomains == null) requestDomains = "";
                    String extraPart = (String) CollectionsKt.getOrNull(parts, 8);
                    if (extraPart != null) extra = extraPart;
                    // Document and request domain lists are separated by '|', unlike the comma
                    // lists in parseRules.
                    SiteCookies ddoms = splitDomainList(docDomains, '|');
                    String[] didoms = (String[]) ddoms.first;
                    String[] dedoms = (String[]) ddoms.second;
                    SiteCookies rdoms = splitDomainList(requestDomains, '|');
                    String[] ridoms = (String[]) rdoms.first;
                    String[] redoms = (String[]) rdoms.second;
                    // An empty extra field becomes null.
                    if (extra.length() == 0) extra = null;

                    // Flag bit 1 selects case-sensitive matching; bit 2 marks the rule important,
                    // which makes shouldBlock skip exceptions for it.
                    boolean matchCase = (flags & 1) != 0;
                    boolean important = (flags & 2) != 0;

                    NetworkRule m = null;
                    if (isRegex) {
                        IdValidator regex = null;
                        // Case-insensitive rules get IGNORE_CASE; if construction throws, m stays
                        // null and the rule is dropped.
                        try {
                            regex = matchCase
                                    ? new IdValidator(pattern)
                                    : new IdValidator(pattern, RegexOption.IGNORE_CASE);
                        } catch (Exception ignored) {}
                        if (regex != null) {
                            m = new NetworkRule(0, false, new String[0],
                                    regex, typeMask, party,
                                    matchCase, important, didoms, dedoms, ridoms, redoms,
                                    extra, tier);
                        }
                    } else {
                        int anchorMode;
                        // '||' gives a host anchor (mode 2) and '|' a start anchor (mode 1); '||'
                        // must be checked first because it also starts with '|'.
                        if (StringPrefixes.startsWith(pattern, "||", false)) {
                            pattern = pattern.substring(2);
                            anchorMode = 2;
                        } else if (StringPrefixes.startsWith(pattern, "|", false)) {
                            pattern = pattern.substring(1);
                            anchorMode = 1;
                        } else {
                            anchorMode = 0;
                        }
                        // A trailing '|' anchors the end and is removed before splitting:
                        // ||example.com^| becomes example.com^ with mode 2 and anchorEnd set.
                        boolean anchorEnd = StringPrefixes.endsWith(pattern, "|");
                        if (anchorEnd) pattern = StringUtils.dropLast(pattern, 1);
                        String[] patternParts = (String[]) StringUtils.split(pattern, new char[]{}).toArray(new String[0]);
                        m = new NetworkRule(anchorMode, anchorEnd,
                                patternParts, null,
                                typeMask, party, matchCase, important, didoms,
                                dedoms, ridoms, redoms, extra, tier);
                    }

                    if (m != null) {
                        RuleBucket bucket;
                        // 'n' and 'r' go to block rules, 'w' to redirect rules, 'x' and 'y' to
                        // exceptions.
                        if (ch == 'n' || ch == 'r') {
                            bucket = list.blockRules;
                        } else if (ch == 'w') {
                            bucket = list.redirectRules;
                        } else {
                            bucket = list.exceptionRules;
                        }

                        String token = parts.get(1);
                        // A token other than "-" indexes the rule under its hash, which
                        // findMatchingRule recomputes from the runs of the request URL.
                        if (!token.equals("-")) {
                            ArrayList tokenBucket = (ArrayList) ((HashMap) bucket.tokenRules)
                                    .computeIfAbsent(hashOf(INSTANCE, token), k -> new ArrayList<>(2));
                            tokenBucket.add(m);
                        } else if (m.docDomains != null) {
                            // Rules without a token are indexed by their document domains
                            ArrayIterator it = ArrayIterables.iterator(m.docDomains);
                            while (it.hasNext()) {
                                String d = (String) it.next();
                                ArrayList domainBucket = (ArrayList) ((HashMap) bucket.domainRules)
                                        .computeIfAbsent(hashOf(INSTANCE, d), k -> new ArrayList<>(2));
                                domainBucket.add(m);
                            }
                        } else {
                            ((ArrayList) bucket.genericRules).add(m);
                        }
                    }
                    break;
                }
            }
        }

        return list;
    }

    /** Counts the lines of each rule type. */
    public static int[] countRuleTypes(byte[] data) {
        // Counts well-formed lines by their type byte; a non-ASCII byte casts to a char of at
        // least 0xFF80, so the bound check keeps it out of the array.
        int[] counts = new int[128];
        int pos = 0;
        while (pos < data.length) {
            int lineStart = pos;
            while (pos < data.length && data[pos] != '\n') pos++;
            int lineLen = pos - lineStart;
            pos++;
            if (lineLen < 3 || data[lineStart + 1] != '\t') continue;
            char type = (char) data[lineStart];
            if (type < 128) counts[type]++;
        }
        return counts;
    }

    /**
     * FNV-1a over unsigned byte values; for ASCII text this equals fnvHash over the same string,
     * which keeps parse-time and lookup-time keys in agreement. A zero result becomes 1, as in
     * fnvHash.
     */
    public static long fnvHashBytes(byte[] data, int from, int to) {
        long h = 0xcbf29ce484222325L;
        for (int i = from; i < to; i++) {
            h ^= (data[i] & 0xFF);
            h *= 0x100000001b3L;
        }
        return h == 0 ? 1 : h;
    }

    /**
     * Hashes the whole string; li plays no part in the result.
     */
    public static long hashOf(FilterEngine li, String url) {
        int l = url.length();
        return fnvHash(url, 0, l);
    }

    /**
     * FNV-1a over the UTF-16 chars in [from, to).
     */
    public static long fnvHash(String url, int from, int to) {
        long h = 0xcbf29ce484222325L;
        for (int i = from; i < to; i++) {
            h ^= url.charAt(i);
            h *= 0x100000001b3L;
        }
        return h == 0 ? 1 : h;
    }

    /**
     * Splits a domain list into included domains and domains excluded with a leading '~'.
     */
    public static SiteCookies splitDomainList(String str, char separator) {
        // An empty list yields two nulls, which the matchers treat as no constraint.
        if (str.length() == 0) return new SiteCookies(null, null);

        ArrayList<String> inc = new ArrayList<>();
        ArrayList<String> exc = new ArrayList<>();
        for (String d : (List<String>) StringUtils.split(str, new char[]{separator})) {
            // Empty entries, such as those from doubled or trailing separators, are skipped.
            if (d.length() == 0) continue;
            if (d.charAt(0) == '~') {
                exc.add(d.substring(1));
            } else {
                inc.add(d);
            }
        }
        // Empty lists become null rather than empty arrays, so a list made only of exclusions has
        // null included domains.
        return new SiteCookies(inc.isEmpty() ? null : inc.toArray(new String[0]),
                exc.isEmpty() ? null : exc.toArray(new String[0]));
    }

    /** Starts loading the filter lists on a daemon thread unless already started. */
    public static void startLoading(boolean full, Function1 onComplete) {
        // Each flag is claimed with compareAndSet, so concurrent callers start each load at most
        // once; a later call with full true, made after the primary load has begun, starts a
        // thread for the secondary list alone.
        AtomicBoolean started = initialized;
        boolean startSecondary = false;
        boolean startPrimary = started.compareAndSet(false, true);
        if (full && secondaryStarted.compareAndSet(false, true)) {
            startSecondary = true;
        }
        // Both loads have already been started, so there is nothing new to do.
        if (!startPrimary && !startSecondary) return;

        Thread t = new Thread(new FilterListLoader(onComplete, startPrimary, startSecondary), "vh-adblock");
        // As a daemon thread the loader does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }
}
