/*
 * Collects media candidates for the page held in currentUrl. maybeQueue filters and classifies
 * each URL and hands at most one task per dedup key to the three-thread executor. resolveStream,
 * resolveHls and onStreamsLoaded turn probe and extraction results into Found entries. Those
 * entries reach queueStore only through applyResult or the replay in setPageUrl. The pendingItems
 * monitor is the shared lock that keeps page switches and store additions apart. setPageUrl must
 * run on each navigation before results for the new page are accepted.
 */
package app.core;

import app.refs.Intrinsics;
import app.text.StringUtils;
import app.text.StringUtils2;
import app.vault.Found;
import app.vault.HeadInfo;
import app.vault.HttpClient;
import app.vault.MediaKind;
import app.vault.MediaPatterns;
import app.vault.PageMediaStore;
import app.vault.ThreadsPostExtractor;
import app.vault.PageMediaRef;
import app.vault.Pick;
import app.vault.PlaylistInfo;
import app.vault.SiteOption;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

import okhttp3.HttpUrl;

/**
 * Tracks media found for the current page. Results for another page are either parked in
 * pendingItems (referer matches) or dropped. Network work runs on a pool of three threads.
 */
public final class MediaDetector {
    public final PageMediaStore queueStore;
    public final ExecutorService executor;
    /**
     * Invoked after store changes, page switches and every extraction result, on whatever thread
     * made the change.
     */
    public final WebActivityInvoker callback;
    
    /**
     * Dedup keys are a task prefix ("h|", "p|", "f|", "t|") plus the URL or id. The set is cleared
     * on every page change, so the same URL can be dispatched again on a new page.
     */
    public final Set<String> queuedKeys = Collections.synchronizedSet(new HashSet<String>());
    public final BoundedLinkedMap pageHeaders = new BoundedLinkedMap(64, 0.75F, true, 1);
    public final BoundedLinkedMap blockedUrls = new BoundedLinkedMap(64, 0.75F, true, 0);
    public final BoundedLinkedMap urlCache = new BoundedLinkedMap(16, 0.75F, true, 2);
    /**
     * The page without its fragment, as set by setPageUrl. It is "" until the first page, so no
     * real pageUrl matches it before then.
     */
    public volatile String currentUrl = "";
    /**
     * The candidate referer that maybeQueue checks request referers against. setPageUrl clears it.
     */
    public volatile String currentPage = "";
    /**
     * Set by onStreamsLoaded to the forcedUrl of a failed extraction for the current page, and
     * reset to null by each page switch.
     */
    public volatile String extractionError;
    /**
     * Holds referer results for pages that are not current. Its monitor also guards page switches
     * and store additions.
     */
    public final ArrayList<Found> pendingItems = new ArrayList<Found>();
    /**
     * Holds "page|videoKey" entries. It is guarded by its own monitor, separately from
     * pendingItems.
     */
    public final HashSet<String> pendingExtractions = new HashSet<String>();

    public final PageMediaStore getStore() { return queueStore; }
    public final String getPageUrl() { return currentUrl; }
    /**
     * Returns the same set as getLookedUp.
     */
    public final HashSet<String> getSeenKeys() { return pendingExtractions; }
    public final BoundedLinkedMap getHeadersByUrl() { return pageHeaders; }
    public final String getTitle() { return queueStore.title; }
    public final void setTitle(String title) { queueStore.title = title; }
    /**
     * Runs the callback directly on the calling thread.
     */
    public final void onChange() { callback.invoke(); }
    // BrowserActivity's names: lookedUp for seenKeys, onChange as the callback itself.
    public final HashSet<String> getLookedUp() { return pendingExtractions; }
    public final WebActivityInvoker getOnChange() { return callback; }

    public MediaDetector(WebActivityInvoker callback) {
        this.callback = callback;
        this.queueStore = new PageMediaStore();
        // At most three tasks run at once. Later tasks wait in the executor's queue.
        this.executor = Executors.newFixedThreadPool(3);
    }

    /**
     * The kind comes from the HEAD content type, then the passed contentType, then hintKind; OTHER
     * counts as unknown. With no kind and no hint the URL is dropped.
     */
    public final void resolveStream(String url, MediaKind hintKind, String pageUrl, String referer, Map headers, String contentType) {
        HeadInfo head = HttpClient.INSTANCE.probeContent(url, HttpClient.buildHeaders(url, pageUrl, headers));
        String type;
        // The caller's contentType is also used when HEAD answered but gave no content type.
        if (head == null || (type = head.contentType) == null) {
            type = contentType;
        }
        MediaKind kind = MediaPatterns.mediaKindOf(type);
        if (kind == MediaKind.OTHER) {
            kind = null;
        }
        if (kind == null) {
            if (hintKind == null) {
                return;
            }
            kind = hintKind;
        }
        // The HLS branch is taken before any size check, so playlists are never filtered by size.
        if (kind == MediaKind.HLS) {
            resolveHls(url, pageUrl, referer, headers);
            return;
        }
        // Any kind other than HLS, VIDEO or AUDIO ends here without a result.
        if (kind == MediaKind.VIDEO || kind == MediaKind.AUDIO) {
            // A missing HEAD response gives size 0, which counts as unknown and is kept.
            long size = head != null ? head.length : 0L;
            // Files of 1 to 499,999 bytes are skipped; 0 or a negative length means unknown and
            // passes. For example 120,000 is dropped, while 0 and 2,000,000 are kept. maybeQueue
            // applies the same window.
            if ((1L > size || size >= 500000L) && !isBlocked(url)) {
                applyResult(pageUrl, referer, new RequestFactory(url, kind, headers, size, type));
            }
        }
    }

    public final void resolveHls(String url, String pageUrl, String referer, Map headers) {
        // The same header map is used for the original playlist and its H.264 counterpart.
        LinkedHashMap h = HttpClient.buildHeaders(url, pageUrl, headers);
        PlaylistInfo hlsInfo = HttpClient.parsePlaylist(url, h);
        if (hlsInfo == null) {
            return;
        }
        // The original playlist is reported whether or not the H.264 probe below succeeds.
        applyResult(pageUrl, referer, new TrackMuxer(url, headers, hlsInfo));

        // For an AV1 playlist, also probe its H.264 counterpart.
        String h264Url = hlsInfo.master && StringUtils.contains(url, ".av1.", false)
                ? StringUtils2.replace(url, ".av1.", ".h264.") : null;
        if (h264Url == null) return;

        PlaylistInfo h264Info = HttpClient.parsePlaylist(h264Url, h);
        // The counterpart is only reported when it parses as a master playlist.
        if (h264Info == null || !h264Info.master) return;

        // The counterpart is reported together with both playlists and the original URL.
        applyResult(pageUrl, referer, new HlsStreamFactory(h264Url, headers, h264Info, hlsInfo, url));
    }

    /**
     * The factory is called once per target page, so the same media can be stored under both
     * pageUrl and referer. A pageUrl result for a page that is no longer current is dropped. Only
     * referer results are parked, until setPageUrl makes that page current.
     */
    public final void applyResult(String pageUrl, String referer, Function1 factory) {
        // Example: with currentUrl P, pageUrl P and referer R, the item is stored under P and a
        // second one is built for R and parked. A later setPageUrl(R) replays it. If currentUrl is
        // R instead, only the R item is stored.
        boolean needsNotify = false;
        // The currentUrl check and the store add happen under the pendingItems lock, which
        // setPageUrl also holds while switching pages. So an item never lands in the store of a
        // page it does not belong to.
        synchronized (pendingItems) {
            if (currentUrl.equals(pageUrl)) {
                Found item = (Found) factory.invoke(pageUrl);
                needsNotify = queueStore.add(item);
            }
            // An empty referer, or one equal to pageUrl, would only repeat the first item.
            if (referer.length() > 0 && !referer.equals(pageUrl)) {
                if (currentUrl.equals(referer)) {
                    Found item = (Found) factory.invoke(referer);
                    boolean u = queueStore.add(item);
                    needsNotify = u || needsNotify;
                } else {
                    Found item = (Found) factory.invoke(referer);
                    pendingItems.add(item);
                }
            }
        }
        // The callback runs after the lock is released, and only when the store reported a change.
        if (needsNotify) callback.invoke();
    }

    public final Map getCachedHeaders(String pageUrl) {
        Map cached;
        synchronized (pageHeaders) { cached = (Map) pageHeaders.get(pageUrl); }
        // Never returns null. A miss gives an empty, unmodifiable map.
        return cached != null ? cached : Collections.emptyMap();
    }

    public final void onStreamsLoaded(String page, String videoUrl, ScanResult scanResult, String forcedUrl) {
        c1.e_2.e("page", page);
        // The pending key "page|videoKey" is removed even when the page has changed, so a later
        // visit can start the extraction again.
        synchronized (pendingExtractions) { pendingExtractions.remove(page + "|" + VideoExtractor.keyOf(videoUrl)); }

        synchronized (pendingItems) {
            // Results for a page that is no longer current are discarded, but the callback still
            // runs.
            if (currentUrl.equals(page)) {
                if (scanResult != null) {
                    // Skip when this video was already extracted
                    boolean alreadyExtracted = false;
                    // Extracted entries store "vhx:" plus the video URL, so the prefix is removed
                    // before comparing video keys. Two URLs with the same key count as one video.
                    List entries = queueStore.items();
                    int n = entries.size();
                    for (int i = 0; i < n; i++) {
                        Found f = (Found) entries.get(i);
                        if (f.kind == MediaKind.EXTRACTED) {
                            String extractedVideoKey = VideoExtractor.keyOf(StringUtils.removePrefix(f.url, "vhx:"));
                            if (Intrinsics.areEqual(extractedVideoKey, VideoExtractor.keyOf(videoUrl))) {
                                alreadyExtracted = true;
                                break;
                            }
                        }
                    }

                    if (!alreadyExtracted) {
                        List internalTracks = scanResult.entries;
                        ArrayList<SiteOption> variants = new ArrayList<SiteOption>(internalTracks.size());
                        int n2 = internalTracks.size();
                        for (int i = 0; i < n2; i++) {
                            Object pickObj = internalTracks.get(i);
                            Pick pick = (Pick) pickObj;
                            // Each variant id is "vhx:" + pick id + "|" + videoUrl, so a pick
                            // stays tied to its source video.
                            SiteOption siteOption = new SiteOption("vhx:" + pick.key + "|" + videoUrl, pick.bandwidth, pick.width, pick.height, pick.container, pick.bytes, pick.label, null, 128);
                            variants.add(siteOption);
                        }

                        // The first pick supplies the entry's size and frame size, so
                        // scanResult.entries must not be empty, as Kotlin's first throws on an
                        // empty list.
                        Pick bestPick = (Pick) CollectionsKt.first(internalTracks);
                        Found item = new Found("vhx:" + videoUrl, MediaKind.EXTRACTED, page, null, false,
                                variants, scanResult.duration, bestPick.bytes, null, bestPick.width, bestPick.height,
                                null, scanResult.title, false, 26904);
                        queueStore.add(item);
                    }
                } else if (Intrinsics.areEqual(VideoExtractor.keyOf(StringUtils.substringBefore(page, "#")), videoUrl)) {
                    extractionError = forcedUrl;
                }
            }
        }
        // Runs on every call, even when nothing was added.
        callback.invoke();
    }

    public final boolean isBlocked(String u) {
        synchronized (blockedUrls) {
            return blockedUrls.containsKey(StringUtils.substringBefore(StringUtils.substringBefore(u, "#"), "?"));
        }
    }

    /**
     * Rejects, in order: non-HTTP(S) URLs, ad hosts, paths and queries, segment paths, googlevideo
     * hosts and blocked URLs. A URL that URI cannot parse skips those pattern checks rather than
     * being rejected.
     */
    public final void maybeQueue(String url, String ct, long bytes, Map headers, boolean hasParsedPlaylist) {
        if (!StringUtils2.startsWith(url, "http://", false) && !StringUtils2.startsWith(url, "https://", false)) return;
        try {
            URI u = new URI(url);
            String host = u.getHost();
            String host2 = host != null ? host : "";
            if (MediaPatterns.AD_HOST_PATTERN.containsMatchIn(host2)) return;
            String path = u.getRawPath();
            String path2 = path != null ? path : "";
            if (MediaPatterns.AD_PATH_PATTERN.containsMatchIn(path2)) return;
            String query = u.getRawQuery();
            String query2 = query != null ? query : "";
            // The query is tested with a leading "?"; an absent query is tested as "?".
            if (MediaPatterns.AD_QUERY_PATTERN.containsMatchIn("?" + query2)) return;
        } catch (Exception e) {
            // ignore
        }
        try {
            String path = new URI(url).getRawPath();
            String path2 = path != null ? path : "";
            if (MediaPatterns.SEGMENT_EXT_PATTERN.containsMatchIn(path2)) return;
        } catch (Exception e) {
            // ignore
        }
        try {
            String host = new URI(url).getHost();
            String host2 = host != null ? host : "";
            if (MediaPatterns.GOOGLEVIDEO_HOST_PATTERN.containsMatchIn(host2)) return;
        } catch (Exception e) {
            // ignore
        }
        if (isBlocked(url)) return;

        // When the content type gives OTHER, the URL's shape decides. If no pattern matches, the
        // kind stays OTHER and nothing is dispatched.
        MediaKind kind = MediaPatterns.mediaKindOf(ct);
        if (kind == MediaKind.OTHER) {
            if (MediaPatterns.HLS_PATTERN.containsMatchIn(url)) kind = MediaKind.HLS;
            else if (MediaPatterns.DASH_PATTERN.containsMatchIn(url)) kind = MediaKind.DASH;
            else if (MediaPatterns.VIDEO_EXT_PATTERN.containsMatchIn(url)) kind = MediaKind.VIDEO;
            else if (MediaPatterns.AUDIO_EXT_PATTERN.containsMatchIn(url)) kind = MediaKind.AUDIO;
        }

        // Both fields are read once, so the whole dispatch uses one snapshot even if the page
        // changes meanwhile.
        String page = currentUrl;
        String candidateReferer = currentPage;
        c1.e_2.e("page", candidateReferer);
        Map.Entry referer = null;
        // Only the first header whose name matches "referer" is used.
        Iterator es = headers.entrySet().iterator();
        while (true) {
            if (!es.hasNext()) break;
            Map.Entry e = (Map.Entry) es.next();
            if (((String) e.getKey()).equalsIgnoreCase("referer")) { referer = e; break; }
        }
        // The candidate page is only used as referer when the request's referer matches it
        // (same scheme, host and port).
        boolean sameOrigin = false;
        String refererValue = referer != null ? (String) referer.getValue() : null;
        if (refererValue != null) {
            HttpUrl refererUrl = null;
            try {
                // A malformed referer throws IllegalArgumentException and is treated as no
                // referer.
                refererUrl = HttpUrl.get(refererValue);
            } catch (IllegalArgumentException ignored) {
            }
            if (refererUrl != null) {
                HttpUrl candidateUrl = null;
                try {
                    candidateUrl = HttpUrl.get(candidateReferer);
                } catch (IllegalArgumentException ignored) {
                }
                if (candidateUrl != null && Intrinsics.areEqual(refererUrl.scheme(), candidateUrl.scheme())
                        && Intrinsics.areEqual(refererUrl.host(), candidateUrl.host()) && refererUrl.port() == candidateUrl.port()) {
                    HttpUrl.Builder stripped = candidateUrl.newBuilder();
                    stripped.fragment(null);
                    sameOrigin = refererUrl.equals(stripped.build())
                            || refererUrl.encodedPath().equals("/") && refererUrl.query() == null;
                }
            }
        }
        
        // Without a matching referer an empty string is passed, which applyResult treats as no
        // referer.
        String referer2 = (sameOrigin ? candidateReferer : null);
        if (referer2 == null) referer2 = "";

        // Dispatch on the kind's declaration order in MediaKind.
        switch (kind.ordinal()) {
            // Reordering MediaKind changes which branch each kind takes.
            case 0:
                // add returns false when this URL was already taken since the last page change, so
                // repeat sightings are not dispatched again.
                if (queuedKeys.add("h|" + url)) {
                    executor.execute(new DispatchTask(this, url, page, referer2, headers, 0));
                }
                break;
            case 5:
                // hasParsedPlaylist is tested first, so the "p|" key is not used up when the
                // playlist has not been parsed.
                if (hasParsedPlaylist && queuedKeys.add("p|" + url)) {
                    executor.execute(new DispatchTask(this, url, page, referer2, headers, 1));
                }
                break;
            case 2:
            case 3:
                // This is the same size window as resolveMedia. The key is only taken for sizes
                // that pass.
                if (!(bytes >= 1 && bytes < 500_000) && queuedKeys.add("f|" + url)) {
                    // ActionTask also gets the resolved kind and the raw content type, so that
                    // resolveStream can use them as fallbacks.
                    executor.execute(new ActionTask(this, url, kind, page, referer2, headers, ct));
                }
                break;
            // Every ordinal other than 0, 2, 3 and 5 is ignored.
            default:
                break;
        }
    }

    /**
     * Switches to a new page. It resets the store, clears dedup keys, replays parked items for the
     * new page and drops the rest. It then queues a track lookup if the URL matches the page
     * patterns.
     */
    public final void setPageUrl(String url) {
        PageMediaRef pendingTrack = null;
        // Held so applyResult cannot add to the store between the reset and the replay. The store
        // lock is nested inside this one.
        synchronized (pendingItems) {
            currentUrl = StringUtils.substringBefore(url, "#");
            PageMediaStore store = queueStore;
            String newUrl = currentUrl;
            synchronized (store) {
                store.pageUrl = newUrl;
                // The selection is reset together with the entries, so no key from the old page
                // stays selected.
                store.selectedKey = "";
                ((LinkedHashMap) store.entries).clear();
            }
            queuedKeys.clear();
            ArrayList<Found> entries = new ArrayList<Found>();
            List<Found> items = pendingItems;
            for (Found item : items) {
                if (c1.e_2.a(item.pageUrl, currentUrl)) entries.add(item);
            }
            for (Found entry : entries) {
                queueStore.add(entry);
            }
            // Parked items for other pages are discarded, not kept for later.
            pendingItems.clear();
            // The candidate referer is cleared when it equals the new page.
            if (c1.e_2.a(currentPage, currentUrl)) currentPage = "";
            // A failure reported for the previous page does not carry over.
            extractionError = null;
        }
        // This snapshot is used outside the lock, so the lookup below and the queued task agree on
        // one URL even if another switch follows.
        String st = currentUrl;
        c1.e_2.e("pageUrl", st);
        HttpUrl parsed = null;
        try {
            parsed = HttpUrl.get(st);
        } catch (IllegalArgumentException ignored) {
            // malformed page url: not a track we can match
        }
        // An unparseable URL leaves parsed null and queues no track.
        if (parsed != null && ThreadsPostExtractor.THREADS_HOST_PATTERN.containsMatchIn(parsed.host())) {
            String path = parsed.encodedPath();
            // The wrapped Java pattern is used with find, so a match may start anywhere in the
            // encoded path. The post pattern is tried before the thread pattern.
            java.util.regex.Matcher tMatch = ThreadsPostExtractor.POST_PATH_PATTERN.pattern.matcher(path);
            if (tMatch.find()) {
                // The full path pattern yields two groups. The short form only yields the id, so
                // the first field is null.
                pendingTrack = new PageMediaRef(tMatch.group(1), tMatch.group(2));
            } else {
                String path2 = parsed.encodedPath();
                java.util.regex.Matcher idMatch = ThreadsPostExtractor.THREAD_PATH_PATTERN.pattern.matcher(path2);
                if (idMatch.find()) {
                    pendingTrack = new PageMediaRef(null, idMatch.group(1));
                }
            }
        }
        if (pendingTrack != null) {
            // The key uses only the id, so both path forms of the same post share one dedup entry.
            String key = "t|" + pendingTrack.id;
            // queuedKeys was cleared above, so each navigation requests the track once again.
            if (queuedKeys.add(key)) {
                executor.execute(new TaskRunnable(this, pendingTrack, st, 1));
            }
        }
        // Runs on every switch, even when nothing was replayed, so listeners always see the
        // cleared store.
        callback.invoke();
    }
}
