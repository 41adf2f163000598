/*
 * Finds a Threads post's video streams in the JSON embedded in its page HTML. extractVideos
 * prefilters and parses each application/json script, then findPostObject walks the parsed tree
 * depth-first for the object carrying the post's code. From that object it builds an author label
 * out of the caption or username. collectMedia gathers the video items, opening carousels, and
 * pickVideo turns each item into a StreamInfo with its largest https rendition. Linked, quoted or
 * reposted posts are searched only when the post has no video item of its own. buildUrl rebuilds a
 * page address from a PageMediaRef.
 */
package app.vault;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.collections.MapsKt;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import app.collections.EmptyItems;
import app.refs.IdValidator;
import app.refs.NullChecks;
import kotlin.sequences.Sequence;
import kotlin.text.MatchResult;
import kotlin.text.RegexOption;
import app.text.StringUtils;
import app.text.StringUtils2;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Extracts the video variants of a Threads post from the post's page HTML. */
public abstract class ThreadsPostExtractor {
    /**
     * Matches the service's com or net domain or any subdomain of it, in any letter case. The
     * (^|\.) anchor rejects a host that merely ends in the same letters without a dot before them.
     */
    public static final IdValidator THREADS_HOST_PATTERN = new IdValidator("(^|\\.)threads\\.(com|net)$", RegexOption.IGNORE_CASE);
    /**
     * Group 1 is the username (1 to 40 characters) and group 2 the post code (5 to 40); the path
     * must end or continue with "/" right after the code.
     */
    public static final IdValidator POST_PATH_PATTERN = new IdValidator("^/@([A-Za-z0-9_.]{1,40})/post/([A-Za-z0-9_-]{5,40})(/|$)");
    /**
     * Short path form with no username: group 1 is the post code, using the same alphabet and 5 to
     * 40 length as POST_PATH_PATTERN, followed by "/" or the end.
     */
    public static final IdValidator THREAD_PATH_PATTERN = new IdValidator("^/t/([A-Za-z0-9_-]{5,40})(/|$)");
    /**
     * The lazy body with dot-matches-all makes each match stop at the first closing tag while
     * still spanning line breaks; group 1 is the script body.
     */
    public static final IdValidator SCRIPT_JSON_PATTERN = new IdValidator("<script type=\"application/json\"[^>]*>(.*?)</script>", RegexOption.DOT_MATCHES_ALL);
    /**
     * extractVideos uses this through its Pattern to collapse each whitespace run in the chosen
     * caption line into one space.
     */
    public static final IdValidator WHITESPACE_PATTERN = new IdValidator("\\s+");

    /**
     * Fixed headers for a browser-style top-level page request. The field is typed Object, so a
     * caller has to cast it to Map to read it.
     */
    public static final Object DEFAULT_HEADERS = MapsKt.mapOf(
            new Pair("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Safari/537.36"),
            new Pair("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,*/*;q=0.8"),
            new Pair("Accept-Language", "en-US,en;q=0.9"),
            new Pair("Sec-Fetch-Dest", "document"),
            new Pair("Sec-Fetch-Mode", "navigate"),
            new Pair("Sec-Fetch-Site", "none"),
            new Pair("Sec-Fetch-User", "?1"),
            new Pair("Upgrade-Insecure-Requests", "1"));

    public static String buildUrl(PageMediaRef ref) {
        String postId = ref.id;
        String username = ref.username;
        if (username != null) {
            return "https://www.threads.com/@" + username + "/post/" + postId;
        }
        return "https://www.threads.com/t/" + postId;
    }

    /**
     * Returns an empty list when no embedded JSON holds the post or no usable video is found. The
     * post's own videos take precedence; nested posts are only consulted when it has none.
     */
    public static List extractVideos(String html, String code) {
        NullChecks.requireParameter("html", html);
        NullChecks.requireParameter("code", code);
        Sequence matches = IdValidator.findAll(SCRIPT_JSON_PATTERN, html);
        Iterator matchIterator = matches.iterator();
        JSONObject post = null;
        while (matchIterator.hasNext()) {
            // Group 1 of SCRIPT_JSON_PATTERN is the script body, which sits at index 1 because
            // index 0 holds the whole matched tag.
            List groups = ((MatchResult) matchIterator.next()).getGroupValues();
            String json = (String) groups.get(1);
            // Substring prefilter so only script bodies that could hold a video of this post get
            // parsed.
            if (!StringUtils.contains(json, "video_versions", false)
                    || !StringUtils.contains(json, code, false)) {
                continue;
            }
            JSONObject tree;
            try {
                tree = new JSONObject(json);
            } catch (Exception e) {
                continue; // not valid JSON; the pattern matched but the content did not
            }
            // The first script that yields the post wins; later scripts are not examined.
            post = findPostObject(code, tree);
            if (post != null) {
                break;
            }
        }
        // Also reached when the page has no JSON script, or when every script that passed the
        // prefilter failed to parse.
        if (post == null) {
            return EmptyItems.EMPTY;
        }
        // optJSONObject gives null when caption is missing or is not an object, and optString
        // gives "" for a missing text, so captionText is null only when there is no caption
        // object.
        JSONObject caption = post.optJSONObject("caption");
        String captionText;
        if (caption != null) {
            captionText = caption.optString("text");
        } else {
            captionText = null;
        }
        String author;
        String firstLine = null;
        // The label is the first non-blank caption line with whitespace runs collapsed to one
        // space and cut to 120 characters, else "@username", else "".
        Iterator lines = StringUtils.splitLines(captionText == null ? "" : captionText).iterator();
        while (lines.hasNext()) {
            String trimmed = StringUtils.trimString((String) lines.next()).toString();
            if (trimmed.length() > 0) {
                firstLine = trimmed;
                break;
            }
        }
        if (firstLine == null) {
            firstLine = "";
        }
        // Worked example: a caption "\n  \nHello   world" splits into "", "  " and "Hello
        // world". The first line that is non-empty after trimming is the third, and collapsing its
        // whitespace gives the label "Hello world".
        if (firstLine.length() > 0) {
            String cleaned = ((Pattern) WHITESPACE_PATTERN.pattern).matcher(firstLine).replaceAll(" ");
            // The 120-character cut applies to the collapsed text, so whitespace removed above
            // does not count toward the limit.
            author = StringUtils.truncate(cleaned, 120);
        } else {
            JSONObject user = post.optJSONObject("user");
            String username;
            if (user != null) {
                username = user.optString("username");
            } else {
                username = null;
            }
            // username is null only when the user object is absent; a missing username field
            // already gives "". Either way an empty name leads to the label "".
            if (username == null) {
                username = "";
            }
            if (username.length() > 0) {
                author = "@" + username;
            } else {
                author = "";
            }
        }
        // For a carousel post these are its children that have video; otherwise the list is the
        // post itself when it has video_versions, or empty.
        List media = collectMedia(post);
        // Once the post has its own video items, nested posts are never tried, even if every item
        // is dropped by pickVideo and the result is empty.
        if (!media.isEmpty()) {
            ArrayList results = new ArrayList();
            Iterator it = media.iterator();
            while (it.hasNext()) {
                // pickVideo returns null for an item none of whose versions has an https URL, so
                // such items are skipped and results can be shorter than media.
                StreamInfo result = pickVideo(author, (JSONObject) it.next());
                if (result != null) {
                    results.add(result);
                }
            }
            return results;
        }
        // Either level may be absent. Every lookup beneath a missing level yields null, and
        // filterNotNull then drops it from the candidates.
        JSONObject appInfo = post.optJSONObject("text_post_app_info");
        JSONObject shareInfo;
        if (appInfo != null) {
            shareInfo = appInfo.optJSONObject("share_info");
        } else {
            shareInfo = null;
        }
        // Array order sets priority: linked inline media, then quoted attachment, quoted post,
        // reposted post; absent entries are dropped first.
        List candidates = ArraysKt.filterNotNull(new JSONObject[]{
                appInfo != null ? appInfo.optJSONObject("linked_inline_media") : null,
                shareInfo != null ? shareInfo.optJSONObject("quoted_attachment_post") : null,
                shareInfo != null ? shareInfo.optJSONObject("quoted_post") : null,
                shareInfo != null ? shareInfo.optJSONObject("reposted_post") : null});
        JSONObject inner = null;
        Iterator candidateIterator = candidates.iterator();
        while (candidateIterator.hasNext()) {
            Object candidate = candidateIterator.next();
            // The first candidate with at least one video item wins. For example, a linked media
            // without video followed by a quoted post with one video makes the quoted post inner.
            if (!collectMedia((JSONObject) candidate).isEmpty()) {
                inner = (JSONObject) candidate;
                break;
            }
        }
        if (inner == null) {
            return EmptyItems.EMPTY;
        }
        ArrayList innerResults = new ArrayList();
        // collectMedia is run again on the chosen candidate, because the loop above only tested
        // whether its result was empty.
        Iterator innerIterator = collectMedia(inner).iterator();
        while (innerIterator.hasNext()) {
            StreamInfo result = pickVideo(author, (JSONObject) innerIterator.next());
            if (result != null) {
                innerResults.add(result);
            }
        }
        return innerResults;
    }

    /**
     * Returns the items that have a non-empty video_versions array. A type 8 node with a carousel
     * array yields its object children only; any other node, including type 8 without the array,
     * is checked itself.
     */
    public static ArrayList collectMedia(JSONObject node) {
        JSONArray carousel = node.optJSONArray("carousel_media");
        List source;
        // media type 8 is a carousel whose items are listed in carousel_media
        if (node.optInt("media_type") == 8 && carousel != null) {
            // Carousel entries that are not objects make optJSONObject return null and are
            // skipped, so the remaining children keep their order.
            IntRange indices = RangesKt.until(0, carousel.length());
            ArrayList items = new ArrayList();
            source = items;
            Iterator it = indices.iterator();
            while (it.hasNext()) {
                JSONObject child = carousel.optJSONObject(((IntIterator) it).nextInt());
                if (child != null) {
                    items.add(child);
                }
            }
        } else {
            // Wrapping a non-carousel node in a one-element list lets both branches share the
            // video_versions filter below.
            source = CollectionsKt.listOf(node);
        }
        ArrayList videos = new ArrayList();
        Iterator it = source.iterator();
        while (it.hasNext()) {
            Object media;
            JSONObject item = (JSONObject) (media = it.next());
            JSONArray versions = item.optJSONArray("video_versions");
            // A missing or empty video_versions counts as length 0 and drops the item; for
            // example, a carousel holding an image and a video yields only the video.
            if ((versions != null ? versions.length() : 0) > 0) {
                videos.add(media);
            }
        }
        return videos;
    }

    /**
     * Returns null when the post has no video_versions or none of them has an https URL.
     */
    public static StreamInfo pickVideo(String author, JSONObject post) {
        JSONArray versions = post.optJSONArray("video_versions");
        if (versions == null) {
            return null;
        }
        IntRange indices = RangesKt.until(0, versions.length());
        ArrayList arrayList = new ArrayList();
        Iterator it = indices.iterator();
        while (it.hasNext()) {
            // Entries of video_versions that are not JSON objects are dropped before the URL
            // check.
            JSONObject obj = versions.optJSONObject(((IntIterator) it).nextInt());
            if (obj != null) {
                arrayList.add(obj);
            }
        }
        ArrayList arrayList2 = new ArrayList();
        Iterator it2 = arrayList.iterator();
        while (it2.hasNext()) {
            Object element = it2.next();
            String optString = ((JSONObject) element).optString("url");
            NullChecks.requireValue("optString(...)", optString);
            if (StringUtils2.startsWith(optString, "https://", false)) {
                arrayList2.add(element);
            }
        }
        // keep the first version with the largest pixel count
        Iterator it3 = arrayList2.iterator();
        JSONObject best = null;
        if (it3.hasNext()) {
            Object next = it3.next();
            best = (JSONObject) next;
            if (it3.hasNext()) {
                // Int product, e.g. 1080 by 1920 gives 2073600.
                int best1PixelCount = best.optInt("width") * best.optInt("height");
                // The strict less-than keeps the earlier version on a tie: 720x1280 followed by
                // 1280x720 both give 921600, so the first stays. A version lacking width or height
                // counts as 0 pixels.
                do {
                    Object next2 = it3.next();
                    JSONObject v = (JSONObject) next2;
                    int pixelCount = v.optInt("width") * v.optInt("height");
                    if (best1PixelCount < pixelCount) {
                        best = (JSONObject) next2;
                        best1PixelCount = pixelCount;
                    }
                } while (it3.hasNext());
            }
        }
        if (best == null) {
            return null;
        }
        double duration = post.optDouble("video_duration", 0.0d);
        // Non-finite, zero or negative durations, e.g. NaN or -1.0, end up as 0.0.
        Double maybeDuration = Double.isInfinite(duration) || Double.isNaN(duration) || duration <= 0.0d ? null : duration;
        double durationValue = maybeDuration != null ? maybeDuration.doubleValue() : 0.0d;
        String str = best.optString("url");
        NullChecks.requireValue("optString(...)", str);
        // Width and height are read again from the chosen version, so a missing value becomes 0 in
        // the StreamInfo.
        return new StreamInfo(str, best.optInt("width"), best.optInt("height"), durationValue, author);
    }

    /**
     * Depth-first search in keys() order. A node matches when its code equals code and it has
     * video, carousel or image versions, so an image-only post also ends the search.
     */
    public static JSONObject findPostObject(String code, Object value) {
        if (value instanceof JSONObject) {
            JSONObject obj = (JSONObject) value;
            if (NullChecks.equal(obj.optString("code"), code)) {
                if (obj.has("video_versions") || obj.has("carousel_media") || obj.has("image_versions2")) {
                    return obj;
                }
            }
            // Reached when the node itself does not match, including a node with the right code
            // but none of the three keys. Its children are searched next, so the shallowest match
            // along the first path in keys() order wins.
            Iterator<String> keys = obj.keys();
            NullChecks.requireValue("keys(...)", keys);
            while (keys.hasNext()) {
                JSONObject result = findPostObject(code, obj.opt(keys.next()));
                if (result != null) {
                    return result;
                }
            }
        } else if (value instanceof JSONArray) {
            JSONArray arr = (JSONArray) value;
            int length = arr.length();
            for (int i = 0; i < length; i++) {
                JSONObject result2 = findPostObject(code, arr.opt(i));
                if (result2 != null) {
                    return result2;
                }
            }
        }
        // Strings, numbers, booleans and JSON null are leaves and never match.
        return null;
    }
}
