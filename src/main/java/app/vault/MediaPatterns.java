/*
 * Classifies media URLs and content types. The static patterns, all built with IGNORE_CASE,
 * recognise ad hosts, ad paths and queries, streaming manifests, segment files and media
 * extensions. mediaKindOf maps a MIME type to a MediaKind. guessExtension picks a file extension
 * from the URL first and the MIME type second, reusing the video and audio extension patterns as
 * its filter.
 */
package app.vault;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.refs.Checks;
import app.refs.IdValidator;
import app.text.StringUtils;
import app.text.StringUtils2;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.RegexOption;

public abstract class MediaPatterns {
    public static final IdValidator AD_HOST_PATTERN;
    public static final IdValidator AD_PATH_PATTERN;
    public static final IdValidator AD_QUERY_PATTERN;
    public static final IdValidator AUDIO_EXT_PATTERN;
    public static final IdValidator DASH_PATTERN;
    public static final IdValidator GOOGLEVIDEO_HOST_PATTERN;
    public static final IdValidator HLS_PATTERN;
    public static final IdValidator SEGMENT_EXT_PATTERN;
    public static final IdValidator VIDEO_EXT_PATTERN;

    static {
        RegexOption ignoreCase = RegexOption.IGNORE_CASE;
        // A keyword must be a whole segment, after the start or a slash and before a separator or
        // the end. So "/vast/x" matches and "/vastly" does not.
        AD_PATH_PATTERN = new IdValidator("(^|/)(vast|vpaid|vmap|preroll|midroll|postroll|adserver|adchoices)([/._-]|$)", ignoreCase);
        // Keys must sit between ?, & or _ and =, & or _ or the end, so longer words that merely
        // contain a keyword do not match.
        AD_QUERY_PATTERN = new IdValidator("(^|[?&_])(vmap|vast|vpaid|adtag|adunit|ad_type)([=&_]|$)", ignoreCase);
        // Manifest and file extensions match only at the end or right before a query, so
        // "/a.m3u8?t=1" matches and "/a.m3u8x" does not.
        HLS_PATTERN = new IdValidator("\\.m3u8(\\?|$)", ignoreCase);
        DASH_PATTERN = new IdValidator("\\.mpd(\\?|$)", ignoreCase);
        VIDEO_EXT_PATTERN = new IdValidator("\\.(mp4|m4v|webm|mov|mkv)(\\?|$)", ignoreCase);
        AUDIO_EXT_PATTERN = new IdValidator("\\.(mp3|m4a|aac|ogg|opus|wav|flac)(\\?|$)", ignoreCase);
        // Segment extensions must end the string, so a trailing query prevents a match.
        SEGMENT_EXT_PATTERN = new IdValidator("\\.(ts|m4s|m2ts)$", ignoreCase);
        // Host patterns accept the domain itself or any subdomain, because the name must follow
        // the start or a dot and end the string.
        GOOGLEVIDEO_HOST_PATTERN = new IdValidator("(^|\\.)googlevideo\\.com$", ignoreCase);
        AD_HOST_PATTERN = new IdValidator("(^|\\.)(doubleclick\\.net|googlesyndication\\.com|googleadservices\\.com|googletagservices\\.com|2mdn\\.net|adnxs\\.com|adsrvr\\.org|adform\\.net|smartadserver\\.com|serving-sys\\.com|adsafeprotected\\.com|moatads\\.com|spotxchange\\.com|spotx\\.tv|teads\\.tv|innovid\\.com|taboola\\.com|outbrain\\.com|criteo\\.(com|net)|amazon-adsystem\\.com|pubmatic\\.com|rubiconproject\\.com|openx\\.net|casalemedia\\.com|yieldmo\\.com|hubvisor\\.io|imasdk\\.googleapis\\.com|springserve\\.com|tremorhub\\.com|beachfront\\.com|adcolony\\.com|applovin\\.com|vidoomy\\.com|aniview\\.com|primis\\.tech|dmads\\.dailymotion\\.com|dmxleo\\.dailymotion\\.com|dmxleo\\.com|dm-event\\.net|stickyadstv\\.com|kueezrtb\\.com|programmaticx\\.ai|marphezis\\.com|adkernel\\.com|voisetech\\.com|admatic\\.de|pub\\.network)$", ignoreCase);
    }

    public static final MediaKind mediaKindOf(String contentType) {
        // A null type is treated as empty. Parameters after ";" are dropped, so "Video/MP4;
        // codecs=x" becomes "video/mp4" once lowercased.
        CharSequence trimmed = StringUtils.trim(StringUtils.substringBefore(contentType == null ? "" : contentType, ";").toString());
        Locale locale = Locale.ROOT;
        String string = trimmed.toString().toLowerCase(locale);
        Checks.notNullValue("toLowerCase(...)", string);
        // Manifest checks run first so a streaming manifest type is never reported as plain video
        // or audio.
        if (StringUtils.contains(string, "mpegurl", false)) {
            return MediaKind.HLS;
        }
        if (StringUtils.contains(string, "dash+xml", false)) {
            return MediaKind.DASH;
        }
        // For example, "video/mp2t" gives OTHER, "video/mp4" VIDEO, "audio/ogg" AUDIO, and an
        // empty type OTHER.
        return (StringUtils2.startsWith(string, "video/", false) && !string.equals("video/mp2t") && !string.equals("video/iso.segment")) ? MediaKind.VIDEO : StringUtils2.startsWith(string, "audio/", false) ? MediaKind.AUDIO : MediaKind.OTHER;
    }

    public static final String guessExtension(String url, String contentType) {
        String extension;
        Checks.notNullParam("url", url);
        // Flags 66 are CASE_INSENSITIVE (2) plus UNICODE_CASE (64). The group captures 2 to 5
        // letters or digits after a dot, followed by "?" or the end.
        Pattern patternCompile = Pattern.compile("\\.([a-z0-9]{2,5})(\\?|$)", 66);
        Checks.notNullValue("compile(...)", patternCompile);
        // Anything after "#" is dropped before searching.
        String withoutFragment = StringUtils.substringBefore(url, "#");
        Matcher matcher = patternCompile.matcher(withoutFragment);
        Checks.notNullValue("matcher(...)", matcher);
        MatchResult match = new Regex(patternCompile).find(withoutFragment, 0);
        if (match == null || (extension = (String) ((List) match.getGroupValues()).get(1)) == null) {
            extension = null;
        } else {
            String lowerCase = extension.toLowerCase(Locale.ROOT);
            Checks.notNullValue("toLowerCase(...)", lowerCase);
            extension = lowerCase;
        }
        if (extension != null && (VIDEO_EXT_PATTERN.containsMatchIn(".".concat(extension)) || AUDIO_EXT_PATTERN.containsMatchIn(".".concat(extension)))) {
            return extension;
        }
        if (contentType == null) {
            contentType = "";
        }
        String mimeType = StringUtils.trim(StringUtils.substringBefore(contentType, ";").toString()).toString().toLowerCase(Locale.ROOT);
        Checks.notNullValue("toLowerCase(...)", mimeType);
        // Any other or missing type, HLS and DASH included, returns "mp4".
        switch (mimeType) {
            case "audio/mpeg":
            case "audio/mp3":
                return "mp3";
            case "audio/mp4":
                return "m4a";
            case "audio/ogg":
                return "ogg";
            case "audio/flac":
            case "audio/x-flac":
                return "flac";
            case "audio/wav":
            case "audio/x-wav":
                return "wav";
            case "video/webm":
                return "webm";
            case "video/quicktime":
                return "mov";
            case "video/x-matroska":
                return "mkv";
            default:
                return "mp4";
        }
    }
}
